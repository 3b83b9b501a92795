/*
 * Handles a click on a film favourite by recording its key as opened, then showing the movie's
 * detail screen, which returns to Favorites.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.MutableState
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen

internal class FavoritesMovieClick(
    private val cell: FavCell,
    private val state: AppState,
    private val openedKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless the cell is a Film.
        openedKey.value = (cell as FavCell.Film).key
        state.screen = Screen.MovieDetail(
            cell.movie,
            Screen.Favorites
        )
    }
}
