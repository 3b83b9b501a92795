package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.example.iptv.domain.Movie
import com.example.iptv.ui.components.PosterCard

// Item content of the movie grid: one poster card per movie, with favorite, hide and click
// callbacks bound to that movie.
internal class MovieGridItemContent(
    private val items: List<Movie>,
    private val favoriteIds: Set<Int>,
    private val onToggleFavorite: (Movie) -> Unit,
    private val onHide: (Movie) -> Unit,
    private val onMovieClick: (Movie) -> Unit,
) : @Composable (LazyGridItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Bits 0b110 hold the scope's change state; zero means the caller left it unknown, so it
        // is compared here.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Bits 0x30 do the same for the index: 0x20 marks changed, 0x10 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs only when some input changed, i.e. the masked bits are not 0x92, or when
        // the composer forces execution.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // Keeps only the scope bits; changedMovie below is true unless this equals 32.
            val dirtyItem = 0xe and dirty
            val m = items[index]
            composer.startReplaceGroup(266427005)
            sourceInformation(
                composer,
                "CN(m)*369@18386L23,370@18436L13,371@18477L19,364@18166L509:MoviesScreen.kt#ab32ox",
            )
            val name = m.name
            val rating = m.ratingFiveBased
            val icon = m.streamIcon
            // Favorite state is looked up by stream id, so a movie absent from favoriteIds shows
            // as not favorite.
            val isFavorite = favoriteIds.contains(m.streamId)
            // Remember the three item callbacks, bound to this row's movie, so a recomposition
            // reuses the same lambda instances.
            val changedMovie = dirtyItem != 32
            sourceInformationMarkerStart(
                composer,
                -1515419680,
                "CC(remember):MoviesScreen.kt#9igjgp",
            )
            // A new lambda is built when the callback changed or the movie changed; otherwise the
            // stored one is reused.
            var invalid = composer.changed(onToggleFavorite) or (changedMovie && composer.changed(m))
            // Composer.Empty marks the first composition, when nothing has been stored yet.
            var it = composer.rememberedValue()
            val onFavorite: () -> Unit = if (invalid || it == Composer.Empty) {
                val lambda = { onToggleFavorite(m) }
                composer.updateRememberedValue(lambda)
                lambda
            } else {
                @Suppress("UNCHECKED_CAST")
                it as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                -1515418090,
                "CC(remember):MoviesScreen.kt#9igjgp",
            )
            invalid = composer.changed(onHide) or (changedMovie && composer.changed(m))
            it = composer.rememberedValue()
            val onHideClick: () -> Unit = if (invalid || it == Composer.Empty) {
                val lambda = { onHide(m) }
                composer.updateRememberedValue(lambda)
                lambda
            } else {
                @Suppress("UNCHECKED_CAST")
                it as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                -1515416772,
                "CC(remember):MoviesScreen.kt#9igjgp",
            )
            invalid = composer.changed(onMovieClick) or (changedMovie && composer.changed(m))
            it = composer.rememberedValue()
            val onClick: () -> Unit = if (invalid || it == Composer.Empty) {
                val lambda = { onMovieClick(m) }
                composer.updateRememberedValue(lambda)
                lambda
            } else {
                @Suppress("UNCHECKED_CAST")
                it as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            PosterCard(
                title = name,
                rating = rating,
                imageUrl = icon,
                isFavorite = isFavorite,
                onFavorite = onFavorite,
                onHide = onHideClick,
                onClick = onClick,
                modifier = with(scope) { Modifier.fillMaxWidth().animateItem() },
            )
            // Must pair with startReplaceGroup above, or the composer's group structure is
            // corrupted.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the stored output for this item is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
