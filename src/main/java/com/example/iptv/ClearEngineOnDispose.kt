package com.example.iptv

import androidx.compose.runtime.DisposableEffectResult

import com.example.iptv.player.FloatingPlayback

/**
 * Returned from a disposable effect so the engine is released when the effect leaves.
 */
internal class ClearEngineOnDispose : DisposableEffectResult {
    override fun dispose() {
        // Clear the process-wide playback holder when this leaves the composition.
        FloatingPlayback.engine = null
    }
}
