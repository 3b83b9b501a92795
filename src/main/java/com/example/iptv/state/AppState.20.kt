package com.example.iptv.state

import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.downloadsAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppState(private val scope: CoroutineScope) {

    // Followed tokens and their titles, per content source.
    private var allFollows: Map<String, Map<String, String>> = emptyMap()
    /**
     * Keyed by source and token joined with "|", for example "src1|series:42", so the same token
     * under two sources keeps separate snapshots.
     */
    private var followSnapshots: Map<String, FollowSnapshot> = emptyMap() // "source|token"

    // Source of the active content list.
    private var activeContentSource: String? = null

    private var followCheckJob: Job? = null

    /** Checks the followed items of the active source right away, unless a
     *  check is already running. */
    fun checkFollowsNow() {
        val source = activeContentSource ?: return
        val repo = repository ?: return
        val targets = allFollows[source] ?: return
        if (targets.isEmpty()) return
        // The guard allows only one follow check at a time, so a second call while one runs is
        // dropped, not queued. The targets map is captured now, so follows changed during the
        // check are not seen until the next call.
        if (followCheckJob?.isActive != true) followCheckJob = scope.launch { checkFollows(targets, source, repo) }
    }

    fun acknowledgeFollow(token: String) {
        val source = activeContentSource ?: return
        // This returns early when there is no matching alert, so persist() is skipped when nothing
        // changed.
        if (followInbox.none { it.source == source && it.token == token }) return
        followInbox = followInbox.filterNot { it.source == source && it.token == token }
        persist()
    }

    /** Removes the alert for [token] from the inbox and, if [token] is
     *  followed, records a snapshot of [currentCount] and [newest]. */
    fun markFollowSeen(token: String, currentCount: Int, newest: Long = 0L) {
        val source = activeContentSource ?: return
        var changed = false
        if (followInbox.any { it.source == source && it.token == token }) {
            followInbox = followInbox.filterNot { it.source == source && it.token == token }
            changed = true
        }
        // A snapshot is recorded only for tokens followed under the active source. Alerts for
        // unfollowed tokens are cleared without adding a snapshot.
        if (allFollows[source]?.containsKey(token) == true) {
            followSnapshots = followSnapshots + ("$source|$token" to FollowSnapshot(currentCount, newest))
            changed = true
        }
        if (changed) persist()
    }

    /** Opens a route string: what's new, downloads, a live channel, movie or
     *  show, a followed series, or a followed category. Follow tokens are
     *  also acknowledged. */
    fun openRoute(route: String, title: String = "") {
        // An explicit title wins. Otherwise the followed title stored for this route under the
        // active source is used, falling back to an empty string.
        val name = title.ifBlank { activeContentSource?.let { allFollows[it]?.get(route) }.orEmpty() }
        when {
            route == "whatsnew" -> screen = Screen.WhatsNew
            // When downloads are unavailable, the current screen stays as it is.
            route == "downloads" -> if (downloadsAvailable) screen = Screen.Downloads
            route.startsWith("live:") -> route.removePrefix("live:").toIntOrNull()?.let { openLiveChannelById(it) }
            route.startsWith("vod:") -> route.removePrefix("vod:").toIntOrNull()?.let { openMovieInCategory(it) }
            route.startsWith("show:") -> route.removePrefix("show:").toIntOrNull()?.let { openSeriesInCategory(it) }
            route.startsWith("series:") -> {
                // Series alert: open the show's detail screen.
                val id = FollowTokens.seriesIdOf(route) ?: return
                acknowledgeFollow(route)
                screen = Screen.SeriesDetail(id, name, null, Screen.SeriesBrowse())
            }
            route.startsWith("sc:") -> {
                acknowledgeFollow(route)
                // The "?: return" runs after acknowledgeFollow, so a token without a category id
                // is still acknowledged but leaves the category and screen unchanged.
                browseOpenCategory = "series" to (FollowTokens.categoryIdOf(route) ?: return)
                screen = Screen.SeriesBrowse()
            }
            route.startsWith("vc:") -> {
                acknowledgeFollow(route)
                browseOpenCategory = "movies" to (FollowTokens.categoryIdOf(route) ?: return)
                screen = Screen.Movies
            }
        }
    }

    /** Loads the live channel list and opens the channel with [streamId],
     *  returning to Home. Does nothing in kids mode. */
    fun openLiveChannelById(streamId: Int) {
        val repo = repository ?: return
        if (kidsMode) return
        scope.launch {
            // A failed load is treated as an empty list, so a missing channel or a network error
            // both end silently.
            val channels = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList())
            val channel = channels.firstOrNull { it.streamId == streamId } ?: return@launch
            openLiveChannelDeferred(channel, Screen.Home)
        }
    }

    /** Loads the movie list, opens the category of the movie with [streamId]
     *  and shows its detail with Movies as the screen to return to. */
    fun openMovieInCategory(streamId: Int) {
        val repo = repository ?: return
        scope.launch {
            val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
            val movie = movies.firstOrNull { it.streamId == streamId } ?: return@launch
            // If the movie has no category id, the previously opened category is left as it was.
            movie.categoryId?.let { browseOpenCategory = "movies" to it }
            screen = Screen.MovieDetail(movie, Screen.Movies)
        }
    }

}
