/*
 * Keeps device playlists current while the login screen is in PLAYLISTS mode, with one initial
 * load and then a loop that ends only when the calling coroutine is cancelled.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.MutableState

import com.example.iptv.state.AppState

import kotlinx.coroutines.delay

internal suspend fun devicePlaylistPolling(state: AppState, modeState: MutableState<LoginMode>) {
    if (modeState.value != LoginMode.PLAYLISTS) return
    state.loadDevicePlaylists()
    var claimBackoff = 3000L
    while (true) {
        delay(if (state.uploadCodeVerified) 3000L else claimBackoff)
        if (state.uploadCodeVerified) {
            claimBackoff = 3000L
            state.pollDevicePlaylistsForPairing()
        } else {
            // Until the code is verified, retry with a doubling delay capped at one minute.
            state.ensureUploadCode()
            // Successive retry delays run 3, 6, 12, 24 and 48 s, then stay at 60 s.
            claimBackoff = (claimBackoff * 2).coerceAtMost(60_000L)
        }
    }
}
