package com.example.iptv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.example.iptv.player.Player
import com.example.iptv.state.MiniPlayer

/**
 * Writes the mini-player's last position when the overlay leaves the
 * composition.
 */
@Composable
internal fun MiniPlayerOverlayOnDispose(
    m: MiniPlayer,
    player: Player,
    recordProgress: (MiniPlayer, Long, Long) -> Unit,
) {
    // The Unit key never restarts the effect, so onDispose keeps the player and recordProgress
    // from the first composition; the item is read through rememberUpdatedState, so the position
    // is saved against the one playing when the overlay goes.
    val current by rememberUpdatedState(m)
    DisposableEffect(Unit) {
        // Saves the position only if the duration is known.
        onDispose {
            val st = player.state.value
            if (st.durationMs > 0L) recordProgress(current, st.positionMs, st.durationMs)
        }
    }
}
