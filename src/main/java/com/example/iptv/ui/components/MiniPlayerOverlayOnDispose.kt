package com.example.iptv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.example.iptv.player.Player
import com.example.iptv.state.MiniPlayer

/**
 * Scrive l'ultima posizione del mini-player quando l'overlay lascia la
 * composizione.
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
        // Salva la posizione solo se la durata è nota.
        onDispose {
            val st = player.state.value
            if (st.durationMs > 0L) recordProgress(current, st.positionMs, st.durationMs)
        }
    }
}
