package com.example.iptv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalWindowInfo
import com.example.iptv.data.IptvRepository
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series
import com.example.iptv.isDesktopPlatform
import com.example.iptv.ui.LocalIsShort
import com.example.iptv.ui.LocalIsTv
import kotlinx.coroutines.sync.Semaphore

// Upper bound on how many items get a backdrop resolved.
private const val MAX_PREFETCH = 24

// Limits how many artwork lookups run at the same time.
internal val artworkPermits = Semaphore(3)

/**
 * Whether the hero should show a backdrop: landscape or short windows, TV and desktop.
 */
@Composable
fun heroWantsBackdrop(): Boolean {
    val windowInfo = LocalWindowInfo.current
    // Wider than tall counts as short, e.g. a 1920x1080 window.
    val isShort = windowInfo.containerSize.width > windowInfo.containerSize.height || LocalIsShort.current
    return isShort || LocalIsTv.current || isDesktopPlatform()
}
@Composable
fun rememberMovieBackdrops(movies: List<Movie>, repo: IptvRepository?, enabled: Boolean): Map<Int, String> {
    // Remembered so the lambdas keep their identity across recompositions; fresh instances
    // would restart the effect in rememberBackdrops on each one.
    val id = remember { { m: Movie -> m.streamId } }
    val resolve = remember<suspend (IptvRepository, Movie) -> String?> { { r, m -> r.movieBackdrop(m) } }
    return rememberBackdrops(movies, repo, enabled, id = id, resolve = resolve)
}

@Composable
fun rememberSeriesBackdrops(series: List<Series>, repo: IptvRepository?, enabled: Boolean): Map<Int, String> {
    val id = remember { { s: Series -> s.seriesId } }
    val resolve = remember<suspend (IptvRepository, Series) -> String?> { { r, s -> r.seriesBackdrop(s) } }
    return rememberBackdrops(series, repo, enabled, id = id, resolve = resolve)
}

@Composable
fun rememberDetailBackdrop(
    titleId: Int,
    repo: IptvRepository?,
    known: String?,
    settled: Boolean,
    resolve: suspend (IptvRepository) -> String?,
): String? {
    val stored = known?.takeIf { it.isNotBlank() }
    // Reset when titleId or repo changes so one title's result never shows for another.
    var fetched by remember(titleId, repo) { mutableStateOf<String?>(null) }
    LaunchedEffect(titleId, repo, settled, stored != null) {
        if (repo == null || !settled || stored != null || fetched != null) return@LaunchedEffect
        // A null result becomes an empty string so fetched is non-null and the effect will not
        // retry; a thrown error leaves fetched null, so a later key change tries again.
        runCatching { resolve(repo) }.onSuccess { fetched = it.orEmpty() }
    }
    return stored ?: fetched?.takeIf { it.isNotBlank() }
}

/**
 * Resolves backdrops for the first [MAX_PREFETCH] items that have none yet and returns what has
 * been found so far, keyed by id. The map starts over when [repo] changes.
 */
@Composable
private fun <T> rememberBackdrops(
    items: List<T>,
    repo: IptvRepository?,
    enabled: Boolean,
    id: (T) -> Int,
    resolve: suspend (IptvRepository, T) -> String?,
): Map<Int, String> {
    val backdrops = remember(repo) { mutableStateMapOf<Int, String>() }
    val window = items.take(MAX_PREFETCH)
    // Keyed on the ids rather than the items, so new item instances with the same ids do not
    // restart the lookups.
    val key = window.map(id)
    LaunchedEffect(key, repo, enabled) {
        if (!enabled || repo == null) return@LaunchedEffect
        // Ids already in the map, including empty ones, are skipped, so scrolling back or toggling
        // enabled does not repeat lookups.
        val unresolved = window.filter { id(it) !in backdrops }
        resolveBackdrops(unresolved, repo, id, resolve, backdrops)
    }
    return backdrops
}

/** The resolved background for [streamId], if one has arrived. */
fun Map<Int, String>.backdropFor(streamId: Int): String? = this[streamId]?.takeIf { it.isNotBlank() }
