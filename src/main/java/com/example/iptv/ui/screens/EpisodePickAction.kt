/*
 * Click action for one episode row, choosing between two callbacks.
 */
package com.example.iptv.ui.screens

import com.example.iptv.state.PlaylistEntry

internal class EpisodePickAction(
    private val showingPlaying: Boolean,
    private val onPick: (Int) -> Unit,
    private val index: Int,
    private val onPickSeason: (List<PlaylistEntry>, Int) -> Unit,
    private val rows: List<PlaylistEntry>,
) : () -> Unit {
    override fun invoke() {
        // When showingPlaying is true, only the index goes to onPick; otherwise onPickSeason gets
        // rows and the index.
        if (showingPlaying) onPick(index)
        else onPickSeason(rows, index)
    }
}
