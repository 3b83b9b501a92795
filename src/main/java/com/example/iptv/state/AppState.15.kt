package com.example.iptv.state

import com.example.iptv.data.FavShareCreated
import com.example.iptv.data.FavShareNames
import com.example.iptv.data.ProgressRemoval
import com.example.iptv.data.SyncData
import com.example.iptv.data.favShareCreate
import com.example.iptv.data.favTombstones

class AppState {
    /**
     * Last change time per channel id; ids no longer favourite become tombstones in the sync
     * payload.
     */
    internal var favChannelChangedAt: Map<Int, Long> = emptyMap()
    internal var favMovieChangedAt: Map<Int, Long> = emptyMap()
    internal var favSeriesChangedAt: Map<Int, Long> = emptyMap()
    /**
     * Removal time per progress key; sent as ProgressRemoval entries so other devices can drop the
     * same progress.
     */
    internal var removedProgress: Map<String, Long> = emptyMap()
    /**
     * May hold names for ids that were unfavourited; localSyncData filters them out.
     */
    internal var favChannelNames: Map<Int, String> = emptyMap()
    internal var favMovieNames: Map<Int, String> = emptyMap()
    internal var favSeriesNames: Map<Int, String> = emptyMap()
    private var deviceId: String = ""
    private var uploadCode: String = ""

    // Builds the sync payload; name maps only keep entries that are still favourites,
    // keyed by the id as a string.
    internal fun localSyncData(): SyncData = SyncData(
        favoriteChannelIds.toList(),
        favoriteMovieIds.toList(),
        favoriteSeriesIds.toList(),
        favTombstones(favChannelChangedAt, favoriteChannelIds),
        favTombstones(favMovieChangedAt, favoriteMovieIds),
        favTombstones(favSeriesChangedAt, favoriteSeriesIds),
        continueWatching,
        removedProgress.map { (k, at) -> ProgressRemoval(k, at) },
        favChannelNames.filterKeys { it in favoriteChannelIds }.mapKeys { it.key.toString() },
        favMovieNames.filterKeys { it in favoriteMovieIds }.mapKeys { it.key.toString() },
        favSeriesNames.filterKeys { it in favoriteSeriesIds }.mapKeys { it.key.toString() },
    )

    // Collects the names of favourite channels, movies and series and creates a share.
    // A failed catalogue load counts as an empty list.
    suspend fun shareFavorites(): FavShareCreated {
        // Without a repository no names can be looked up, so this reports failure without
        // attempting a share.
        val repo = repository ?: return FavShareCreated(false)
        // Each load failure is swallowed separately, so one failing catalogue still lets the
        // others contribute names.
        val chans = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList())
            .filter { favoriteChannelIds.contains(it.streamId) }
            .map { it.name }
        val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
            .filter { favoriteMovieIds.contains(it.streamId) }
            .map { it.name }
        val series = runCatching { repo.series(null) }.getOrDefault(emptyList())
            .filter { favoriteSeriesIds.contains(it.seriesId) }
            .map { it.name }
        if (chans.isEmpty() && movies.isEmpty() && series.isEmpty()) {
            // Nothing to share is reported with the success flag set, not as a failure, and no
            // share is created.
            return FavShareCreated(true)
        }
        return favShareCreate(deviceId, uploadCode, FavShareNames(chans, movies, series))
    }
}
