package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.domain.Channel
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series
import com.example.iptv.i18n.friendlyError
import com.example.iptv.i18n.tr
import com.example.iptv.i18n.trPlural
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsCompact
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.EmptyStateCat
import com.example.iptv.ui.components.PosterSkeletonGrid
import com.example.iptv.ui.components.requestWhenAttached

import java.util.concurrent.CancellationException

/**
 * Favourites.
 *
 * Channels, Movies and Series the user has hearted, pulled back out of the
 * catalogue by id. One scroll, three groups.
 *
 * Loads the full live / VOD / series lists and filters them by the
 * favourite ids.
 *
 * Each group opens with its own full-width heading cell over the spanned
 * tiles of that group.
 */
@Composable
fun FavoritesScreen(state: AppState, contentModifier: Modifier) {
    val repo = state.repository
    var channels by remember { mutableStateOf<List<Channel>?>(null) }
    var movies by remember { mutableStateOf<List<Movie>?>(null) }
    var series by remember { mutableStateOf<List<Series>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // refreshToken joins the key so the Settings refresh re-derives the rows,
    // and the three favourite id sets join it because hearting from anywhere
    // else in the app has to show up here.
    LaunchedEffect(
        repo, state.refreshToken, state.filterVersion,
        state.favoriteChannelIds, state.favoriteMovieIds, state.favoriteSeriesIds,
    ) {
        // With no repository all three lists become empty at once, so the screen shows the empty
        // state rather than a skeleton that never resolves.
        if (repo == null) { channels = emptyList(); movies = emptyList(); series = emptyList(); return@LaunchedEffect }
        error = null
        try {
            val liveIds = state.favoriteChannelIds
            // An empty id set skips the catalogue fetch entirely; distinctBy keeps one tile per
            // id, because a duplicate stream id would also give two grid items the same key.
            channels = if (liveIds.isEmpty()) emptyList()
                       else repo.liveStreams(null).filter { it.streamId in liveIds }.distinctBy { it.streamId }

            val movieIds = state.favoriteMovieIds
            movies = if (movieIds.isEmpty()) emptyList()
                     else repo.movies(null).filter { it.streamId in movieIds }.distinctBy { it.streamId }

            val seriesIds = state.favoriteSeriesIds
            series = if (seriesIds.isEmpty()) emptyList()
                     else repo.series(null).filter { it.seriesId in seriesIds }.distinctBy { it.seriesId }

            state.offline = false
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            error = friendlyError(state.language, e)
            // A failed load still settles every list that was never filled, so loaded becomes true
            // and the skeleton gives way to whatever rows already came through; lists loaded
            // before the failure are kept.
            if (channels == null) channels = emptyList()
            if (movies == null) movies = emptyList()
            if (series == null) series = emptyList()
            state.offline = true
        }
    }

    // Local copies let the null checks below smart-cast the state-backed values.
    val ch = channels; val mv = movies; val se = series
    // All three lists must be non-null before the grid is shown; any null keeps the skeleton up.
    val loaded = ch != null && mv != null && se != null

    // One flat, typed cell list: a single LazyVerticalGrid keeps ONE focus
    // group, so up/down walks every item on the screen. A group's heading
    // rides as its own full-width cell above the tiles it labels.
    val cells = remember(ch, mv, se) {
        buildList<FavCell> {
            // An empty group adds neither a heading nor tiles, so cells is empty only when nothing
            // at all is favourited.
            if (!ch.isNullOrEmpty()) {
                // The heading carries the group size alongside its label.
                add(FavCell.Heading("channels", ch.size))
                ch.forEach { add(FavCell.Live(it)) }
            }
            if (!mv.isNullOrEmpty()) {
                add(FavCell.Heading("movies", mv.size))
                mv.forEach { add(FavCell.Film(it)) }
            }
            if (!se.isNullOrEmpty()) {
                add(FavCell.Heading("series", se.size))
                se.forEach { add(FavCell.Show(it)) }
            }
        }
    }

    // Remember WHICH favorite you opened, by a key that survives the list
    // being rebuilt. The landing target is that tile if it is still in the
    // list, else the first non-heading cell.
    val openedKeyState = rememberSaveable { mutableStateOf<String?>(null) }
    val openedKey by openedKeyState
    // Re-derived whenever cells or the opened key changes, so a favourite removed elsewhere moves
    // the landing to the first tile that remains.
    val landingKey = remember(cells, openedKey) {
        val s = openedKey
        (cells.firstOrNull { it !is FavCell.Heading && it.key == s } ?: cells.firstOrNull { it !is FavCell.Heading })?.key
    }

    // TV landing: straight onto the tile you came back from, else the first
    // favourite.
    val landing = remember { FocusRequester() }
    val gridState = rememberLazyGridState()
    val compact = LocalIsCompact.current
    val isTv = LocalIsTv.current
    LaunchedEffect(loaded) {
        // Only an existing target is worth waiting for; an all-heading or empty list leaves
        // landingKey null and nothing is requested.
        val target = landingKey ?: return@LaunchedEffect
        // This effect is keyed on loaded alone, so it runs once when the lists first arrive, not
        // again on every later rebuild of cells.
        if (!loaded) return@LaunchedEffect
        // Focus taken without scrolling → done; off TV there is nothing more to try.
        if (landing.requestWhenAttached() || !isTv) return@LaunchedEffect
        // Bring the target tile into composition, then ask for focus again.
        gridState.scrollToItem(cells.indexOfFirst { it.key == target }.coerceAtLeast(0))
        landing.requestWhenAttached()
    }

    // Live tiles are landscape thumbnails: they take a wider span than the
    // posters they're grouped with.
    val liveCols = if (compact) 6 else 3
    // Out of 12 columns: compact gives 2 live tiles or 3 posters per row, TV gives 4 live tiles or
    // 4 posters, other layouts 4 live tiles or 6 posters.
    val posterCols = if (compact) 4 else if (isTv) 3 else 2
    val gutter = if (compact) 10.dp else 14.dp

    Column(modifier = contentModifier) {
        // Null lists count as zero, so the subtitle stays hidden while loading.
        FavoritesHeading(ch?.size ?: 0, mv?.size ?: 0, se?.size ?: 0)
        Spacer(Modifier.height(16.dp))

        error?.let {
            Text(
                text = tr("s2_home_could_not_load_library", it),
                color = NasaColors.danger, fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
        }

        // The skeleton shows whenever any list is still null, even when error is already set.
        if (!loaded) {
            PosterSkeletonGrid(modifier = Modifier.fillMaxWidth())
        } else if (cells.isEmpty()) {
            EmptyStateCat(
                message = tr("s5_favorites_empty"),
            )
        } else {
            // ONE grid for every group; headings span the full line, live
            // tiles and posters take their own spans out of 12 columns.
            LazyVerticalGrid(
                columns = GridCells.Fixed(12),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(gutter),
                horizontalArrangement = Arrangement.spacedBy(gutter),
            ) {
                // The key comes from each cell, so it has to be unique across all three groups and
                // the headings for the grid to accept it.
                items(
                    items = cells,
                    key = { it.key },
                    span = { cell ->
                        GridItemSpan(
                            when (cell) {
                                is FavCell.Heading -> maxLineSpan
                                is FavCell.Live    -> liveCols
                                else               -> posterCols
                            },
                        )
                    },
                ) { cell ->
                    FavoritesCell(
                        cell = cell,
                        landingKey = landingKey,
                        landing = landing,
                        openedKey = openedKeyState,
                        state = state,
                        channels = ch,
                        cells = cells,
                    )
                }
            }
        }
    }
}

@Composable
private fun FavoritesHeading(channels: Int, movies: Int, series: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(NasaColors.danger.copy(alpha = 0.16f))
                .border(1.dp, NasaColors.danger.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = NasaColors.danger,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = tr("s_livetv_favorites"),
                color = NasaColors.text0,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            val parts = buildList {
                // Only groups with at least one item get a pluralised part; the parts are joined
                // with a middle dot.
                if (channels > 0) add(trPlural("p_channels", channels))
                if (movies > 0) add(trPlural("p_movies", movies))
                if (series > 0) add(trPlural("p_series", series))
            }
            // With every count at zero the subtitle line and its spacer are dropped, not shown
            // blank.
            if (parts.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = parts.joinToString(" · "),
                    color = NasaColors.text2,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
