package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.DownloadPurgeResult
import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.fetchFollowSnapshot
import com.example.iptv.data.purgeAllDownloadFiles
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState(private val scope: CoroutineScope) {
    /**
     * Removes every download: cancels transfers still in progress, forgets the
     * completed items, and clears the files from storage.
     */
    fun deleteAllDownloads(): DownloadPurgeResult {
        // Cancel any in-flight transfers, then forget every completed item.
        runCatching { downloads.ordered().forEach { (url, _) -> downloads.cancel(url) } }
        offlineDownloads.forEach { item -> downloads.forget(item.id) }
        // The list is emptied after forgetting, since the loop above reads it.
        updateOfflineDownloads { emptyList() }
        persist()

        // Remove the download files from storage and report the result.
        return purgeAllDownloadFiles()
    }

    /** Toggle a movie as a favorite, remember its name, and mirror it to sync. */
    fun toggleFavoriteMovie(movie: Movie) {
        val id = movie.streamId
        // Checked against the ids before they change below; the name is dropped on removal and
        // kept on addition.
        favMovieNames = if (id in favoriteMovieIds) favMovieNames - id else favMovieNames + (id to movie.name)
        // The timestamp is set on both add and remove, so it records the latest toggle either way.
        favMovieChangedAt = favMovieChangedAt + (id to currentUnixSeconds())
        favoriteMovieIds = if (id in favoriteMovieIds) favoriteMovieIds - id else favoriteMovieIds + id
        persist()
        scheduleSyncPush()
    }

    /** Toggle a series as a favorite, remember its name, and mirror it to sync. */
    fun toggleFavoriteSeries(series: Series) {
        val id = series.seriesId
        val adding = id !in favoriteSeriesIds
        favSeriesNames = if (adding) favSeriesNames + (id to series.name) else favSeriesNames - id
        favSeriesChangedAt = favSeriesChangedAt + (id to currentUnixSeconds())
        favoriteSeriesIds = if (adding) favoriteSeriesIds + id else favoriteSeriesIds - id
        persist()
        scheduleSyncPush()
        if (adding) {
            if (autoFollowFavorites) autoFollowFavoriteSeries(id, series.name)
        } else {
            autoUnfollowFavoriteSeries(id)
        }
    }

    /**
     * Flip the favoriting-follows switch. Turning it ON seeds follows for the
     * current favorite series; turning it OFF clears the auto-follows it created.
     */
    fun updateAutoFollowFavorites(enabled: Boolean) {
        // Same value: skip, so seeding or clearing does not run twice.
        if (enabled == autoFollowFavorites) return
        autoFollowFavorites = enabled
        persist()
        // Turning off unfollows only tokens in the seeded set for the active source; other sources
        // keep theirs.
        if (enabled) seedFavoriteFollows() else favoriteSeriesIds.forEach(::autoUnfollowFavoriteSeries)
    }

    /**
     * Favoriting a series with the mode on auto-follows it, unless a token was
     * already created for it under this source -- so re-favoriting won't
     * resurrect a follow the user deliberately cleared.
     */
    private fun autoFollowFavoriteSeries(seriesId: Int, name: String) {
        val key = activeContentSource ?: return
        val token = FollowTokens.series(seriesId)
        val engaged = autoFollowSeeded[key].orEmpty()
        // Seeded before = previously engaged: don't claw it back. Already
        // following by hand: respect it.
        if (token in engaged) return
        // An existing hand-made follow is left alone and not marked as seeded, so unfavoriting
        // never removes it.
        if (isFollowing(token)) return
        toggleFollow(token, name)
        autoFollowSeeded = autoFollowSeeded + (key to (engaged + token))
        persist()
    }

    /**
     * Undo the auto-follow when a series leaves favorites -- but only ever for a
     * token this feature created.
     */
    private fun autoUnfollowFavoriteSeries(seriesId: Int) {
        val key = activeContentSource ?: return
        val token = FollowTokens.series(seriesId)
        val engaged = autoFollowSeeded[key].orEmpty()
        // A follow the user made by hand is never in the seeded set, so it survives unfavoriting.
        if (token !in engaged) return // only ever clears ours
        if (isFollowing(token)) toggleFollow(token, "")
        // The token leaves the seeded set, so favoriting this series again can auto-follow it once
        // more.
        autoFollowSeeded = autoFollowSeeded + (key to (engaged - token))
        persist()
    }

    /**
     * Idempotent backfill for this source's currently-favorited series: a
     * follow is created only when neither a token was ever created for that
     * series under this source, nor one exists now -- so re-running it can't
     * duplicate or resurrect anything. Best-effort: the catalogue fetch failing
     * just means no backfill this time.
     */
    fun seedFavoriteFollows() {
        if (!autoFollowFavorites) return
        val key = activeContentSource ?: return
        val repo = repository ?: return
        if (favoriteSeriesIds.isEmpty()) return
        scope.launch {
            val seeded = autoFollowSeeded[key].orEmpty()
            val needed = favoriteSeriesIds.filter { sid ->
                val token = FollowTokens.series(sid)
                token !in seeded && !isFollowing(token)
            }
            if (needed.isEmpty()) return@launch
            // A failed fetch yields an empty catalogue, so every needed series is skipped and
            // nothing is seeded this time.
            val catalogue = runCatching { repo.series(null) }.getOrDefault(emptyList())
            // Stale check: the provider can switch during the suspending fetch above.
            if (activeContentSource != key) return@launch
            val nameBySid = catalogue.associate { it.seriesId to it.name }
            var ownFollows = allFollows[key].orEmpty()
            var newSeeded = seeded
            val newTokens = ArrayList<String>()
            for (sid in needed) {
                val token = FollowTokens.series(sid)
                // A series missing from the catalogue gets neither a follow nor a seeded mark, so
                // a later run can still pick it up.
                val name = nameBySid[sid] ?: continue // unknown title: don't create a token that can never resolve
                if (!ownFollows.containsKey(token)) {
                    ownFollows = ownFollows + (token to name)
                    newTokens.add(token)
                }
                // Marked as seeded even when a follow already existed, so a later unfollow by the
                // user is not undone by re-running this.
                newSeeded = newSeeded + token
            }
            allFollows = allFollows + (key to ownFollows)
            autoFollowSeeded = autoFollowSeeded + (key to newSeeded)
            // Only mirror into the live follows when this source is still active; the per-source
            // map is updated either way.
            if (activeContentSource == key) follows = ownFollows
            persist()
            // Fetch a baseline snapshot for each newly created follow.
            for (token in newTokens) {
                // A failed snapshot fetch skips only that token; the follow itself stays created.
                val snapshot = runCatching { fetchFollowSnapshot(repo, token) }.getOrNull() ?: continue
                // Stop on a source switch so snapshots are never stored under a key the user has
                // left.
                if (activeContentSource != key) return@launch
                followSnapshots = followSnapshots + ("$key|$token" to snapshot)
            }
            persist()
        }
    }

    fun isFollowing(token: String): Boolean = token in follows

    internal var activeContentSource: String? = null

    /** Name caches for the favourite ids. */
    internal var favMovieNames: Map<Int, String> = emptyMap()
    internal var favSeriesNames: Map<Int, String> = emptyMap()

    /** Unix seconds of the last toggle, keyed by favourite id. */
    internal var favMovieChangedAt: Map<Int, Long> = emptyMap()
    internal var favSeriesChangedAt: Map<Int, Long> = emptyMap()

    /** Follow tokens and their display names, keyed by content source. */
    private var allFollows: Map<String, Map<String, String>> = emptyMap()

    /** Follow snapshots, keyed by "source|token". */
    internal var followSnapshots: Map<String, FollowSnapshot> = emptyMap()

    /** Tokens followed automatically from favorites, keyed by content source. */
    private var autoFollowSeeded: Map<String, Set<String>> = emptyMap()
}
