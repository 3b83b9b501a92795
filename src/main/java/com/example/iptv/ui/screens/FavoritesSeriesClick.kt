/*
 * Handles a click on a series favourite by recording its key as opened, then showing the series
 * detail screen built from the series' id, name and cover.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.MutableState
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen

internal class FavoritesSeriesClick(
    private val cell: FavCell,
    private val state: AppState,
    private val openedKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless the cell is a Show.
        openedKey.value = (cell as FavCell.Show).key
        val s = cell.series
        state.screen = Screen.SeriesDetail(
            s.seriesId, s.name, s.cover, Screen.Favorites
        )
    }
}
