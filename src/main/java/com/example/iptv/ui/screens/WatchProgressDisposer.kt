package com.example.iptv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.iptv.player.Player
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen

// Record watch progress when the player leaves composition, if the
// duration is known.
internal class WatchProgressDisposer(
    private val player: Player,
    private val state: AppState,
    private val target: Screen.Player,
) : DisposableEffectResult {
    /**
     * Reads the player state once at disposal.
     */
    override fun dispose() {
        val s = player.state.value
        // A zero or negative duration means it is unknown, and recording would need a real length,
        // so nothing is saved.
        if (s.durationMs > 0) state.recordWatchProgress(target, s.positionMs, s.durationMs)
    }
}
