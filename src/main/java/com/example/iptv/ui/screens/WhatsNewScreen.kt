/*
 * Shows a feed of movies and series whose timestamps fall in the last seven days, with a header
 * card and a loading, empty or list state below it. WhatsNewScreen loads both catalogues from
 * state.repository inside a LaunchedEffect keyed on the repository and state.refreshToken. It
 * filters and merges them into NewRow values sorted newest first and publishes them through the
 * rows state. Each NewItemRow then loads its own latest-episode tag, and, when a series row is
 * expanded, its recent episode labels. relativeDay turns a row's timestamp into a day label, and
 * navigation happens by assigning state.screen inside each row's onClick closure.
 */
package com.example.iptv.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.latestEpisodeTag
import com.example.iptv.data.recentEpisodeLabels
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.AppLoading
import com.example.iptv.ui.components.TvMenuHint
import com.example.iptv.ui.components.rememberScreenFocus
import com.example.iptv.ui.components.tvMenuKey
import kotlinx.coroutines.ensureActive

/**
 * One feed entry. at is in Unix seconds and drives both the sort and relativeDay, with 0 standing
 * in for a missing timestamp. seriesId is set only for series rows, and onClick already captures
 * the destination screen.
 */
private class NewRow(
    val title: String,
    val imageUrl: String?,
    val at: Long,
    val isSeries: Boolean,
    val seriesId: Int?,
    val onClick: () -> Unit,
)

/**
 * A feed of movies and series added in the last 7 days (by `added` /
 * `lastModified`), newest first, capped at 300 entries. Each row opens the
 * movie/series detail; series rows also show the latest episode.
 */
@Composable
fun WhatsNewScreen(state: AppState, contentModifier: Modifier) {
    /**
     * May be null, in which case the effect below publishes an empty list instead of leaving the
     * spinner up.
     */
    val repo = state.repository

    // Reset to loading whenever a refresh is requested.
    var rows by remember(state.refreshToken) { mutableStateOf<List<NewRow>?>(null) }
    /**
     * A new refreshToken both resets rows to null through the remember key and restarts this
     * effect, cancelling the previous load.
     */
    LaunchedEffect(repo, state.refreshToken) {
        val r = repo ?: run { rows = emptyList(); return@LaunchedEffect }
        // 7 * 24 * 3600 is 604,800 seconds. With now at 1,000,000 the cutoff is 395,200, so an
        // item stamped 400,000 is kept and one stamped 390,000 is dropped. A missing timestamp
        // becomes 0, which falls before any positive cutoff.
        val cutoff = currentUnixSeconds() - 7 * 24 * 3600L
        // A failed movie load degrades to an empty list, so series can still appear. runCatching
        // also swallows cancellation, which is why ensureActive below is what stops a stale load
        // from writing.
        val movies = runCatching { r.movies(null) }.getOrDefault(emptyList())
            .filter { (it.added ?: 0L) >= cutoff }
            .map { m -> NewRow(m.name, m.streamIcon, m.added ?: 0L, isSeries = false, seriesId = null) { state.screen = Screen.MovieDetail(m, Screen.WhatsNew) } }
        // Series are judged by lastModified rather than an added date, so an updated older series
        // also counts as new.
        val series = runCatching { r.series(null) }.getOrDefault(emptyList())
            .filter { (it.lastModified ?: 0L) >= cutoff }
            .map { s ->
                NewRow(s.name, s.cover, s.lastModified ?: 0L, isSeries = true, seriesId = s.seriesId) {
                    // Both detail routes receive Screen.WhatsNew as their last argument, matching
                    // the movie route above.
                    state.screen = Screen.SeriesDetail(s.seriesId, s.name, s.cover, Screen.WhatsNew)
                }
            }
        // Movies and series are merged on one timeline, newest first, then cut to 300. The count
        // in the header is the size after this cut. A load cancelled by a newer key writes nothing.
        ensureActive()
        // sortedByDescending is stable, so movies stay ahead of series with the same timestamp.
        // For example, 250 movies plus 100 series give 350 rows, the oldest 50 are dropped, and
        // the header shows 300.
        rows = (movies + series).sortedByDescending { it.at }.take(300)
    }
    /**
     * Copied into a local so the null and empty checks below can smart-cast; a delegated var
     * cannot be smart-cast.
     */
    val list = rows

    Column(contentModifier, verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        // Header card: "new" tile + title + subtitle + total count.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(18.dp)).padding(18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(NasaColors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.NewReleases, contentDescription = null, tint = NasaColors.accent, modifier = Modifier.size(26.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(tr("whatsnew_title"), color = NasaColors.text0, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(tr("whatsnew_subtitle"), color = NasaColors.text2, fontSize = 12.sp)
            }
            // The count stays hidden while loading (null) and when nothing was found.
            if (!list.isNullOrEmpty()) {
                Text(list.size.toString(), color = NasaColors.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }

        when {
            // Null means the load has not finished since the last refresh.
            list == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { AppLoading(size = 48.dp) }
            list.isEmpty() -> Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp)).padding(28.dp),
                contentAlignment = Alignment.Center,
            ) { Text(tr("whatsnew_empty"), color = NasaColors.text2, fontSize = 13.sp) }
            else -> LazyColumn(modifier = Modifier.focusRequester(rememberScreenFocus(list.size)), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items carry no key, so per-row state follows list position. The remember calls
                // keyed on seriesId in NewItemRow reset it when a different series lands in a
                // slot.
                items(list) { r -> NewItemRow(r, state) }
            }
        }
    }
}

/**
 * Renders one card. For series it runs two independent loads: the latest-episode tag right away,
 * and the recent episode list only on first expansion.
 */
@Composable
private fun NewItemRow(r: NewRow, state: AppState) {
    // Latest episode tag, loaded for series rows only.
    var ep by remember(r.seriesId) { mutableStateOf<String?>(null) }
    // Runs once per seriesId. Movie rows and a missing repository return immediately, and a null
    // result from latestEpisodeTag simply shows no tag.
    LaunchedEffect(r.seriesId) {
        val sid = r.seriesId ?: return@LaunchedEffect
        val repo = state.repository ?: return@LaunchedEffect
        ep = latestEpisodeTag(repo, sid)
    }

    // Series only: the row expands to list the most recent episodes under a
    // "Recent episodes" label. Movies have none.
    var expanded by remember(r.seriesId) { mutableStateOf(false) }
    // Null means not fetched yet. The list survives collapse and re-expand, so it is fetched at
    // most once per seriesId.
    var episodes by remember(r.seriesId) { mutableStateOf<List<String>?>(null) }
    // Animates the chevron between 0 and 180 degrees as the row opens and closes.
    val rotation by animateFloatAsState(if (expanded) 180f else 0f, label = "wn-chevron")

    // TV: track focus so the menu hint shows only on the focused row.
    var focused by remember { mutableStateOf(false) }
    val isTv = LocalIsTv.current

    // Only series expand: via the TV menu key, or the chevron elsewhere.
    val toggle: (() -> Unit)? = if (r.isSeries) ({ expanded = !expanded }) else null

    // Fetch the newest episodes when the series expands.
    LaunchedEffect(expanded) {
        val sid = r.seriesId
        // Fetches only on an expansion with nothing cached. Collapsing leaves the cached list
        // intact, and with no repository the spinner in the body stays.
        if (expanded && sid != null && episodes == null) {
            val repo = state.repository ?: return@LaunchedEffect
            episodes = recentEpisodeLabels(repo, sid)
        }
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // onFocusChanged reports the focus of the focus target that follows it in the chain, which
        // here is the clickable row, so focused tracks the row itself.
        Row(
            Modifier.fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                // The menu key toggles the episodes of a series; a click opens the detail.
                .tvMenuKey(toggle)
                .clickable(onClick = r.onClick).padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(width = 52.dp, height = 74.dp).clip(RoundedCornerShape(8.dp)).background(NasaColors.bg2), contentAlignment = Alignment.Center) {
                // A null or blank URL falls back to a placeholder icon chosen by kind.
                if (!r.imageUrl.isNullOrBlank()) {
                    AsyncImage(model = r.imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(if (r.isSeries) Icons.Filled.Tv else Icons.Filled.Movie, contentDescription = null, tint = NasaColors.text3, modifier = Modifier.size(22.dp))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(r.title, color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (r.isSeries) tr("whatsnew_kind_series") else tr("whatsnew_kind_movie"),
                        color = NasaColors.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The separator and tag appear only after latestEpisodeTag has returned a
                    // non-null value.
                    ep?.let { tag ->
                        Text("  ·  ", color = NasaColors.text3, fontSize = 11.sp)
                        Text(
                            tr("whatsnew_latest_episode", tag),
                            color = NasaColors.text1,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                Text(relativeDay(r.at), color = NasaColors.text2, fontSize = 11.sp)
            }
            // Series only: the TV menu hint plus the expand chevron, which is
            // clickable off TV. Movies show neither.
            if (toggle != null) {
                TvMenuHint(focused)
                // On TV the chevron takes no clicks; there, expansion goes through the menu key on
                // the row instead.
                Box(
                    Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
                        .then(if (isTv) Modifier else Modifier.clickable(onClick = toggle)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Show episodes", tint = NasaColors.accent,
                        modifier = Modifier.size(24.dp).rotate(rotation))
                }
            }
        }

        // Series: the accordion body — "Recent episodes" + the newest episode(s).
        AnimatedVisibility(
            visible = expanded, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut(),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(start = 74.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start,
            ) {
                Text(tr("whatsnew_recent_episodes"), color = NasaColors.text2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                val eps = episodes
                // The spinner shows until the fetch completes, which never happens without a
                // repository.
                if (eps == null) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = NasaColors.accent, strokeWidth = 2.dp)
                } else {
                    // An empty result leaves just the label with no lines under it.
                    for (line in eps) Text(line, color = NasaColors.text1, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Composable so the day labels use the i18n dictionary (Today/Yesterday/N days ago). */
@Composable
private fun relativeDay(at: Long): String {
    // A missing timestamp (stored as 0) yields no label at all.
    if (at <= 0L) return ""
    // Counts whole 24-hour periods, not calendar days. 23 hours ago is day 0 ("today") even across
    // midnight, 90,000 seconds is 1, and 200,000 is 2. A timestamp in the future gives a negative
    // count, which is clamped to 0.
    val days = ((currentUnixSeconds() - at) / 86_400L).toInt().coerceAtLeast(0)
    return when (days) {
        0 -> tr("whatsnew_today")
        1 -> tr("whatsnew_yesterday")
        else -> tr("whatsnew_days_ago", days)
    }
}
