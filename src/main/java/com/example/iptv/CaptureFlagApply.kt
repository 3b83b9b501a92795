package com.example.iptv

import androidx.compose.runtime.State

import com.example.iptv.player.CaptureFlagApplier

/**
 * When [captureAllowed] is set, lifts the capture protection once the window is
 * presented; [captureAllowedNow] is read inside the predicate.
 */
internal suspend fun applyCaptureFlag(
    captureAllowed: Boolean,
    captureFlag: CaptureFlagApplier,
    captureAllowedNow: State<Boolean>,
) {
    // Skipped entirely when not allowed; the live value is consulted again inside the predicate.
    if (captureAllowed) captureFlag.unsecureOncePresented { captureAllowedNow.value }
}
