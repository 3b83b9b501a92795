/*
 * Draws one lazy-grid cell by turning the Series at the given index into a PosterCard, taking its
 * favorite state from favoriteIds by seriesId and binding each callback to that Series.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.iptv.domain.Series
import com.example.iptv.ui.components.PosterCard

internal class SeriesGridItemContent(
    private val items: List<Series>,
    private val favoriteIds: Set<Int>,
    private val onToggleFavorite: (Series) -> Unit,
    private val onHide: (Series) -> Unit,
    private val onSeriesClick: (Series) -> Unit
) {

    /**
     * itemScope is passed in because animateItem is an extension on LazyGridItemScope, and the
     * with block applies it.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // index must lie within items, or this lookup throws.
        val s: Series = items[index]

            // The card's click opens the series; a long press hides it.
            PosterCard(
                title = s.name,
                rating = s.ratingFiveBased,
                imageUrl = s.cover,
                isFavorite = s.seriesId in favoriteIds,
                onFavorite = { onToggleFavorite(s) },
                onClick = { onSeriesClick(s) },
                onHide = { onHide(s) },
                modifier = with(itemScope) { Modifier.fillMaxWidth().animateItem() },
            )

    }
}
