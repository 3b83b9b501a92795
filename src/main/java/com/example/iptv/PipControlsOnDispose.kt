package com.example.iptv

import androidx.compose.runtime.DisposableEffectResult

import com.example.iptv.player.setPipControls

/**
 * Returned from a disposable effect so PiP controls are turned off when the effect leaves.
 */
internal class PipControlsOnDispose : DisposableEffectResult {
    override fun dispose() {
        // Switch the PiP controls off when this leaves the composition.
        setPipControls(false, NoOpAction, null, null)
    }
}
