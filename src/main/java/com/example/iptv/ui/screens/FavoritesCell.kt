/*
 * Draws one cell of the favourites grid by its FavCell kind. A heading becomes a section header
 * with a translated title and a count. A live channel, film or show becomes a card whose click
 * handler is built once per key set and remembered. The landing focus requester is attached only
 * through mod, which headings never use, so only a card can take the first focus.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.example.iptv.domain.Channel
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.ui.components.LiveChannelCard
import com.example.iptv.ui.components.PosterCard
import com.example.iptv.ui.components.SectionHeader

/**
 * Renders one grid cell, picking the card type from the FavCell subtype.
 */
@Composable
internal fun FavoritesCell(
    cell: FavCell,
    landingKey: String?,
    landing: FocusRequester,
    openedKey: MutableState<String?>,
    state: AppState,
    channels: List<Channel>,
    cells: List<FavCell>,
) {
    // Only the cell the screen lands on receives the initial focus requester
    val mod = if (cell.key == landingKey) Modifier.focusRequester(landing) else Modifier
    when (cell) {
        is FavCell.Heading -> Column {
            // The check uses reference identity, so only the very object at the head of cells
            // skips the gap; every later heading gets 10dp above it.
            if (cell !== cells.first()) Spacer(Modifier.height(10.dp))
            // Only "channels" and "movies" are matched by name; any other title is shown with the
            // series label.
            SectionHeader(
                when (cell.title) {
                    "channels" -> tr("s_search_channels")
                    "movies" -> tr("s_search_movies")
                    else -> tr("s_search_series")
                },
                count = cell.count.toString(),
            )
        }

        is FavCell.Live -> LiveChannelCard(
            cell.channel, mod.fillMaxWidth(),
            remember(openedKey, cell, state, channels) {
                // Rebuilt only when openedKey, the cell, the state or the channel list changes, so
                // the card keeps the same click lambda across ordinary recompositions.
                FavoritesLiveClick(cell, state, channels, openedKey)
            }
        )

        is FavCell.Film -> PosterCard(
            title = cell.movie.name, rating = cell.movie.ratingFiveBased,
            imageUrl = cell.movie.streamIcon,
            onClick = remember(openedKey, cell, state) { FavoritesMovieClick(cell, state, openedKey) },
            modifier = mod.fillMaxWidth(),
        )

        is FavCell.Show -> PosterCard(
            title = cell.series.name, rating = cell.series.ratingFiveBased,
            imageUrl = cell.series.cover,
            onClick = remember(openedKey, cell, state) { FavoritesSeriesClick(cell, state, openedKey) },
            modifier = mod.fillMaxWidth(),
        )
    }
}
