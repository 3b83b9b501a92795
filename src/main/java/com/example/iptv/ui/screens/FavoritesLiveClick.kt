/*
 * Handles a click on a live-channel favourite by recording its key as the opened one, then opening
 * that channel with Favorites as the return screen.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.MutableState
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen

internal class FavoritesLiveClick(
    private val cell: FavCell,
    private val state: AppState,
    private val ch: List<com.example.iptv.domain.Channel>?,
    private val openedKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless the cell is Live, and a null channel list is passed on as empty.
        openedKey.value = (cell as FavCell.Live).key
        state.openLiveChannel(
            cell.channel,
            ch ?: emptyList(),
            Screen.Favorites
        )
    }
}
