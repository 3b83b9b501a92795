/*
 * Draws the home screen. Its rows of chosen categories are loaded by loadHomeRows inside a
 * LaunchedEffect and shown as horizontal lists. Classic style shows three large category cards and
 * extra shortcut tiles. The other style shows a featured slider built from the first movies and
 * series of those rows, with backdrops looked up for them. Both styles add the last live channel
 * and continue-watching above the rows. A scroll hint sits over the bottom; its visibility depends
 * on whether there are slides and on whether the column has been scrolled.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.IptvRepository
import com.example.iptv.data.downloadsAvailable
import com.example.iptv.domain.Channel
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.HomeStyle
import com.example.iptv.state.KidsContentType
import com.example.iptv.state.Screen
import com.example.iptv.state.openContinueWatchingDetails
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.FeaturedSlide
import com.example.iptv.ui.components.FeaturedSlider
import com.example.iptv.ui.components.GhostIconButton
import com.example.iptv.ui.components.LiveChannelCard
import com.example.iptv.ui.components.PosterCard
import com.example.iptv.ui.components.ScrollHint
import com.example.iptv.ui.components.SectionHeader
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.backdropFor
import com.example.iptv.ui.components.heroWantsBackdrop
import com.example.iptv.ui.components.rememberMovieBackdrops
import com.example.iptv.ui.components.rememberScrollHintVisible
import com.example.iptv.ui.components.rememberSeriesBackdrops
import com.example.iptv.ui.components.tapScale
import kotlinx.coroutines.ensureActive

// "Automatic" home content: this many categories of each kind, this many titles a row.
private const val AUTO_ROWS = 3
/**
 * Caps each home row: every category contributes at most this many titles.
 */
private const val ROW_SIZE = 20

/** One row of the chosen home categories; exactly one of the lists is filled. */
private class HomeRow(
    val title: String,
    val channels: List<Channel> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val series: List<Series> = emptyList(),
)

@Composable
fun HomeScreen(state: AppState, contentModifier: Modifier) {
    val repo = state.repository
    var rows by remember { mutableStateOf<List<HomeRow>>(emptyList()) }
    /**
     * One category set per KidsContentType, rebuilt each recomposition; as an effect key it is
     * compared by content, so only a real change of choice restarts the load.
     */
    val chosen = KidsContentType.entries.map { state.homeCategoriesFor(it) }
    // Reloads after a refresh, a filter change or a new home choice.
    LaunchedEffect(repo, state.refreshToken, state.filterVersion, chosen) {
        // runCatching wraps the whole load, so one failing category request empties every row, not
        // just that one.
        rows = if (repo == null) emptyList() else runCatching { loadHomeRows(state, repo) }.getOrDefault(emptyList()).also { ensureActive() }
    }
    val classic = state.homeStyle == HomeStyle.Classic
    val scroll = rememberScrollState()

    // Modern: a hero of featured titles from the rows.
    val featuredMovies = if (classic) emptyList() else rows.flatMap { it.movies }.take(5)
    /**
     * Rows are flattened in order, so the hero takes the first five movies across all rows, then
     * the first five series, for at most ten slides. In classic style both lists are empty and the
     * backdrop lookups get nothing.
     */
    val featuredSeries = if (classic) emptyList() else rows.flatMap { it.series }.take(5)
    val wantsBackdrop = heroWantsBackdrop()
    val movieBackdrops = rememberMovieBackdrops(featuredMovies, repo, wantsBackdrop)
    val seriesBackdrops = rememberSeriesBackdrops(featuredSeries, repo, wantsBackdrop)
    /**
     * Movies come before series in the slide order.
     */
    val featured = featuredMovies.map { FeaturedItem.M(it) } + featuredSeries.map { FeaturedItem.S(it) }
    val slides = featured.map { item ->
        when (item) {
            is FeaturedItem.M -> FeaturedSlide(
                item.movie.name, item.movie.streamIcon, "", tr("nav_movies"),
                onClick = { state.screen = Screen.MovieDetail(item.movie, Screen.Home) },
                backdropUrl = movieBackdrops.backdropFor(item.movie.streamId),
                rating = item.movie.ratingFiveBased,
            )
            is FeaturedItem.S -> FeaturedSlide(
                item.series.name, item.series.cover, "", tr("nav_series"),
                onClick = { state.screen = Screen.SeriesDetail(item.series.seriesId, item.series.name, item.series.cover, Screen.Home) },
                backdropUrl = seriesBackdrops.backdropFor(item.series.seriesId),
                rating = item.series.ratingFiveBased,
            )
        }
    }
    /**
     * A remembered lambda that reads scroll.value only when called, so the hint helper gets one
     * stable function instead of a value captured at this recomposition.
     */
    val scrolled = remember { { scroll.value > 0 } }
    val hintVisible = rememberScrollHintVisible(slides.isNotEmpty(), scrolled)

    // The screens whose Back returns here.
    val tiles = buildList {
        add(SmallTileItem("favorites", tr("cat_favorite"), Icons.Filled.Favorite) { state.screen = Screen.Favorites })
        // The tile's detail shows the inbox size, or nothing when the inbox is empty, so a zero
        // count is never drawn.
        val inbox = state.activeFollowInbox.size
        add(SmallTileItem("following", tr("follow_following"), Icons.Filled.NotificationsActive,
            detail = if (inbox > 0) "$inbox" else null) { state.screen = Screen.Following })
        if (classic) {
            // Downloads, guide and settings tiles are added only in classic style, and downloads
            // also needs downloadsAvailable.
            if (downloadsAvailable) add(SmallTileItem("downloads", tr("s_downloads_title"), Icons.Filled.Download) { state.screen = Screen.Downloads })
            add(SmallTileItem("guide", tr("s_home_guide"), Icons.Filled.CalendarMonth) {
                // The flag is raised here, before the screen switch, and only from this tile.
                state.guideBackToHome = true
                state.screen = Screen.Guide
            })
            add(SmallTileItem("settings", tr("shell_settings"), Icons.Filled.Settings) { state.screen = Screen.Settings })
        }
    }

    Box(contentModifier) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ShellTopLeadIn()
            if (classic) {
                Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CategoryCard(tr("nav_live_tv"), Icons.Filled.Tv, NasaColors.accent) { state.screen = Screen.LiveTv }
                    CategoryCard(tr("nav_movies"), Icons.Filled.Movie, NasaColors.gold) { state.screen = Screen.Movies }
                    CategoryCard(tr("nav_series"), Icons.Filled.VideoLibrary, NasaColors.info) { state.screen = Screen.SeriesBrowse() }
                }
            } else {
                FeaturedSlider(slides)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                tiles.forEach { SmallTile(it) }
            }

            if (state.hasResumableLiveChannel) {
                SectionHeader(tr("s5_classic_last_channel"))
                // A Channel is built from the stored last-live fields, with 0 standing in for a
                // missing stream id and null for the last two values.
                LiveChannelCard(
                    Channel(state.lastLiveStreamId ?: 0, state.lastLiveNum, state.lastLiveName, state.lastLiveLogo, null, null),
                    Modifier.width(260.dp),
                ) { state.openLastLiveChannel() }
            }

            val continueWatching = state.continueWatchingDisplay()
            if (continueWatching.isNotEmpty()) {
                SectionHeader(tr("cat_continue_watching"))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Entries are keyed by URL, so the clear button removes the progress for that
                    // same URL.
                    items(continueWatching, key = { it.url }) { wp ->
                        PosterCard(
                            wp.title, wp.posterUrl, { state.openContinueWatchingDetails(wp) }, Modifier.width(130.dp),
                            badgeAction = {
                                GhostIconButton({ state.clearWatchProgress(wp.url) }, Modifier.size(28.dp)) {
                                    Icon(Icons.Filled.Close, tr("clear"), Modifier.size(16.dp))
                                }
                            },
                        )
                    }
                }
            }

            rows.forEach { row ->
                SectionHeader(row.title)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keys are prefixed c, m or s so a channel, a movie and a series that share a
                    // numeric id never collide inside one LazyRow.
                    items(row.channels, key = { "c${it.streamId}" }) { ch ->
                        LiveChannelCard(ch, Modifier.width(240.dp)) { state.openLiveChannel(ch, row.channels, Screen.Home) }
                    }
                    items(row.movies, key = { "m${it.streamId}" }) { m ->
                        PosterCard(m.name, m.streamIcon, { state.screen = Screen.MovieDetail(m, Screen.Home) },
                            Modifier.width(130.dp), rating = m.ratingFiveBased)
                    }
                    items(row.series, key = { "s${it.seriesId}" }) { s ->
                        PosterCard(s.name, s.cover, { state.screen = Screen.SeriesDetail(s.seriesId, s.name, s.cover, Screen.Home) },
                            Modifier.width(130.dp), rating = s.ratingFiveBased)
                    }
                }
            }
            // The trailing space keeps the last row clear of the scroll hint drawn over the bottom
            // edge.
            Spacer(Modifier.height(24.dp))
        }
        // Drawn in the Box over the scrolling column, not inside it, so it stays pinned to the
        // bottom.
        ScrollHint(hintVisible, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }
}

/** The chosen categories of each kind (none chosen: the first few), each with its first titles. */
private suspend fun loadHomeRows(state: AppState, repo: IptvRepository): List<HomeRow> {
    // An empty choice takes the first AUTO_ROWS categories. Otherwise filter keeps the
    // repository's order, not the order of the choice, and chosen ids no longer served are
    // silently dropped.
    fun <T> pick(all: List<T>, id: (T) -> String, chosen: Set<String>) =
        if (chosen.isEmpty()) all.take(AUTO_ROWS) else all.filter { id(it) in chosen }
    // Categories are fetched one after another, one stream request per picked category, all within
    // the one suspend call.
    val live = pick(repo.liveCategories(), { it.id }, state.homeCategoriesFor(KidsContentType.LIVE))
        .map { HomeRow(it.name, channels = repo.liveStreams(it.id).take(ROW_SIZE)) }
    val movies = pick(repo.vodCategories(), { it.id }, state.homeCategoriesFor(KidsContentType.MOVIES))
        .map { HomeRow(it.name, movies = repo.movies(it.id).take(ROW_SIZE)) }
    val series = pick(repo.seriesCategories(), { it.id }, state.homeCategoriesFor(KidsContentType.SERIES))
        .map { HomeRow(it.name, series = repo.series(it.id).take(ROW_SIZE)) }
    // Rows whose category returned no titles are dropped, so a chosen but empty category leaves no
    // header.
    return (live + movies + series).filter { it.channels.isNotEmpty() || it.movies.isNotEmpty() || it.series.isNotEmpty() }
}

/** Classic: a large card leading to one of the browse screens. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.CategoryCard(
    label: String, icon: ImageVector, tone: Color, onClick: () -> Unit,
) {
    // Weight 1f in a row of three gives each card an equal third. tapScale comes before clip, and
    // the tone colour fills the card at 22% alpha.
    Column(
        Modifier.weight(1f).fillMaxSize().tapScale(shape = RoundedCornerShape(16.dp), onClick = onClick)
            .clip(RoundedCornerShape(16.dp)).background(tone.copy(alpha = 0.22f)).padding(14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Icon(icon, null, Modifier.size(26.dp), tint = tone)
        Text(label, color = NasaColors.text0, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SmallTile(tile: SmallTileItem) {
    Row(
        Modifier.tapScale(shape = RoundedCornerShape(12.dp), onClick = tile.onClick).clip(RoundedCornerShape(12.dp))
            .background(NasaColors.bg1).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(tile.icon, null, Modifier.size(18.dp), tint = NasaColors.accent)
        Spacer(Modifier.width(8.dp))
        Text(tile.label, color = NasaColors.text0, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The detail text appears after the label in the accent colour, and only when it is
        // non-null.
        tile.detail?.let {
            Spacer(Modifier.width(6.dp))
            Text(it, color = NasaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
