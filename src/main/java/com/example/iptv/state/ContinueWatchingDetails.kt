package com.example.iptv.state

import com.example.iptv.data.WatchProgress
import com.example.iptv.domain.Episode
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Continue watching: opening a resumable title's details page, instead of
 * resuming it blind.
 */

// Series entries are stored under a player title of "<name> · S01 E02"; strip
// the episode suffix to recover the show's name for the detail-page fallback.
private val EPISODE_SUFFIX = Regex(" · S\\d+ E\\d+$")

/**
 * If the title is only the suffix, stripping leaves nothing, so the full title is kept instead.
 */
fun seriesNameOf(episodeTitle: String): String =
    episodeTitle.replace(EPISODE_SUFFIX, "").ifBlank { episodeTitle }

/**
 * Whether an entry has a details page to open. Series always do; YouTube
 * and timeshift entries have no title page — those keep bare-resume.
 */
fun hasTitlePage(wp: WatchProgress): Boolean =
    wp.seriesId != null ||
        (!wp.url.contains("/timeshift/") && !isYouTube(wp.url))

/**
 * Resolve the detail page a progress entry belongs to, or `null` when it
 * has none. Series reopen their page unless the loaded list no longer
 * contains the show. Movies re-resolve by stream URL, falling back to the
 * Xtream stream_id parsed from the URL, else there is no target.
 */
fun continueWatchingTarget(
    wp: WatchProgress,
    movies: List<Movie>,
    series: List<Series>,
    movieUrl: (Movie) -> String,
): Screen? {
    if (!hasTitlePage(wp)) return null
    val sid = wp.seriesId
    if (sid != null) {
        val known = series.firstOrNull { it.seriesId == sid }
        // An empty list means the catalog isn't loaded (or failed), so the saved id and title
        // still open the page; only a loaded list lacking the show drops to bare resume.
        if (known == null && series.isNotEmpty()) return null // list loaded, show gone
        return Screen.SeriesDetail(
            seriesId = sid,
            name = known?.name ?: seriesNameOf(wp.title),
            cover = known?.cover ?: wp.posterUrl,
            returnTo = Screen.Home,
        )
    }
    // Exact URL match first; the stream id fallback covers URLs whose embedded account differs
    // from the current one.
    val movie = movies.firstOrNull { movieUrl(it) == wp.url }
        ?: xtreamMovieStreamId(wp.url)?.let { id ->
            movies.firstOrNull { xtreamMovieStreamId(movieUrl(it)) == id }
        }
        ?: return null // catalog gone → plain-resume fallback
    return Screen.MovieDetail(movie, returnTo = Screen.Home)
}

/** stream_id from `<base>/movie/<u>/<p>/<id>.<ext>`, else null. */
fun xtreamMovieStreamId(url: String): Int? {
    val parts = url.substringBefore('?').split('/')
    // Needs four segments ending in movie/<u>/<p>/<id>, e.g. ".../movie/u/p/123.mkv" gives 123;
    // query strings are cut first so "?token" can't leak into the id.
    return if (parts.size >= 4 && parts[parts.size - 4] == "movie") {
        parts.last().substringBefore('.').toIntOrNull()
    } else {
        null
    }
}

/**
 * Whether [wp] belongs to [ep] for on-page Resume/progress purposes. The URL
 * alone isn't stable, since vod URLs embed the Xtream account; a numeric
 * trailing stream id in the saved URL that equals the episode id also counts
 * as a match.
 */
fun resumesEpisode(wp: WatchProgress, ep: Episode, episodeUrl: (Episode) -> String): Boolean =
    episodeUrl(ep) == wp.url ||
            wp.url
                .substringAfterLast('/')
                .substringBefore('.')
                .let { savedId -> savedId.toIntOrNull() != null && ep.id == savedId }

private fun isYouTube(url: String): Boolean =
    url.contains("youtube.com/") || url.contains("youtu.be/")

/**
 * Open the details page for [wp], resolving the entry's movie/series against
 * the catalog (fetched via the repository). When there's no page to open
 * (YouTube/timeshift), or the title is gone from the playlist, resume-play
 * bare instead.
 *
 * [onLeave] fires right before navigating away from Home, after the fetch.
 * Returns the launched [Job], or null when nothing was launched.
 */
fun AppState.openContinueWatchingDetails(
    wp: WatchProgress,
    onLeave: () -> Unit = {},
): Job? {
    // Returns null without resuming either, so kids mode does nothing here.
    if (kidsMode) return null // no details surfaces in kids mode
    val repo = repository
    if (repo == null || !hasTitlePage(wp)) {
        onLeave()
        resumeWatching(wp)
        return null
    }
    return scope.launch {
        val target = if (wp.seriesId != null) {
            // A failed fetch yields an empty list, which continueWatchingTarget treats as "not
            // loaded yet" and still opens the series page from the saved id, name and poster.
            val series = runCatching { repo.series(null) }.getOrDefault(emptyList())
            withContext(Dispatchers.Default) {
                continueWatchingTarget(wp, emptyList(), series, repo::movieUrl)
            }
        } else {
            val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
            withContext(Dispatchers.Default) {
                continueWatchingTarget(wp, movies, emptyList(), repo::movieUrl)
            }
        }
        // The user may have left Home during the catalog fetch — bail
        // rather than yank them back mid-flow.
        if (screen != Screen.Home) return@launch
        // Called only once the navigation is certain, so callers can tear down Home state without
        // it firing for an abandoned launch.
        onLeave()
        if (target != null) screen = target else resumeWatching(wp)
    }
}
