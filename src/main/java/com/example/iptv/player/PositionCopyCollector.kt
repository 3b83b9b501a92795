package com.example.iptv.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// PositionCopyCollector — VideoPlayer's player-state collector body. Records the position reached
// while the player reports no error.
class PositionCopyCollector(private val copyReachedMs: MutableState<Long>) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        // Errored states and zero positions are skipped, so the last good position survives an
        // error instead of being reset to 0.
        if (value.error == null && value.positionMs > 0L) {
            copyReachedMs.value = value.positionMs
        }
    }
}
