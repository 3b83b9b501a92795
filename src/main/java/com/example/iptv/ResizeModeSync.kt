package com.example.iptv

import androidx.compose.runtime.snapshotFlow

import com.example.iptv.player.Player
import com.example.iptv.player.ResizeMode
import com.example.iptv.state.AppState

/**
 * The preference is applied before collecting, so the first emission echoes it back; collection
 * never completes.
 */
internal suspend fun syncResizeMode(player: Player, state: AppState) {
    // Apply the remembered resize mode to the player.
    player.setResizeMode(state.preferredResizeMode)
    // Persist resize mode changes made on the player (via snapshotFlow) as the remembered preference.
    snapshotFlow<ResizeMode> { player.state.value.resizeMode }
        .collect(ResizeModeCollector(state))
}
