package com.example.iptv.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Speed-boost press handler: once the press ends (released or cancelled), restores the
// previous speed and clears the boosted flag.
internal suspend fun PressGestureScope.releaseSpeedBoost(
    speedBoosted: MutableState<Boolean>,
    player: Player,
    boostPrevSpeed: MutableState<Float>
) {
    try {
        // Suspends until the press is released or the gesture is cancelled; the finally block runs
        // in both cases.
        tryAwaitRelease()
    } finally {
        // Only a press that actually boosted restores the speed, so the saved value never
        // overwrites an unboosted speed.
        if (speedBoosted.value) {
            // A setSpeed failure is ignored so that the flag is still cleared.
            runCatching { player.setSpeed(boostPrevSpeed.value) }
            speedBoosted.value = false
        }
    }
}
