/*
 * Pulls the sync record for one content source, merges remote favorites, watch progress and
 * favorite names into AppState, applies any pending share, then pushes the merged local view back.
 * Control runs in a fixed order: syncGet, an early exit if the server was not reached or the
 * source changed, three favorite merges, a progress merge and name fill-in, at most one persist
 * for the merge pass, then the share import, then syncPut. The share code imported here is only
 * sent back on the syncPut at the end of the same call, as its ack argument.
 */
package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.mergeRemoteFavorites
import com.example.iptv.data.mergeRemoteProgress
import com.example.iptv.data.syncGet
import com.example.iptv.data.syncPut

internal suspend fun AppState.pullSyncForSource(dev: String, source: String, canon: String) {
    val pull = syncGet(dev, source, uploadCode, canon)
    // An unreached server ends the call with nothing merged, imported or pushed.
    if (!pull.reached) return
    if (activeContentSource != source) return // source switched mid-flight
    val remote = pull.data
    if (remote != null) {
        // Collects whether any category changed, so the merge pass persists at most once.
        var changed = false
        val chans = mergeRemoteFavorites(
            favoriteChannelIds,
            favChannelChangedAt,
            remote.favChannels,
            remote.updatedAt,
            remote.removedChannels
        )
        val movies = mergeRemoteFavorites(
            favoriteMovieIds,
            favMovieChangedAt,
            remote.favMovies,
            remote.updatedAt,
            remote.removedMovies
        )
        val serieses = mergeRemoteFavorites(
            favoriteSeriesIds,
            favSeriesChangedAt,
            remote.favSeries,
            remote.updatedAt,
            remote.removedSeries
        )
        if (chans.changed) {
            favoriteChannelIds = chans.favorites; favChannelChangedAt = chans.changedAt; changed = true
        }
        if (movies.changed) {
            favoriteMovieIds = movies.favorites; favMovieChangedAt = movies.changedAt; changed = true
        }
        if (serieses.changed) {
            favoriteSeriesIds = serieses.favorites; favSeriesChangedAt = serieses.changedAt; changed = true
        }
        val progress = mergeRemoteProgress(
            continueWatching, removedProgress, remote.progress, remote.removedProgress,
            currentUnixSeconds()
        )
        // Compared by equality, so state is reassigned only when the merged list or its removed
        // entries actually differ.
        if (progress.list != continueWatching || progress.removed != removedProgress) {
            continueWatching = progress.list; removedProgress = progress.removed; changed = true
        }
        // Names for favorites first seen from another device.
        val nc = mergeNames(favChannelNames, remote.nameChannels, favoriteChannelIds)
        val nm = mergeNames(favMovieNames, remote.nameMovies, favoriteMovieIds)
        val ns = mergeNames(favSeriesNames, remote.nameSeries, favoriteSeriesIds)
        // Identity comparison works because mergeNames returns the very same local map when it has
        // nothing to add.
        if (nc !== favChannelNames || nm !== favMovieNames || ns !== favSeriesNames) {
            favChannelNames = nc; favMovieNames = nm; favSeriesNames = ns; changed = true
        }
        if (changed) persist()
    }
    // Apply a pending share once; its code is acknowledged on the next push.
    var ack = ""
    pull.pendingShare?.let { share ->
        if (share.code.isNotBlank() && share.code != lastAppliedShareCode) {
            // A thrown error or a result that is not ok leaves ack empty and lastAppliedShareCode
            // unchanged, so a later pull tries again.
            val res = runCatching { importFavorites(share.code) }.getOrNull()
            if (res?.ok == true) {
                lastAppliedShareCode = share.code
                ack = share.code
                persist()
            }
        }
    }
    // Publish our merged view only if we consented, and only if the source
    // is still the active one after the awaits above.
    if (accountSyncConsent == true) {
        if (activeContentSource == source) {
            syncPut(
                dev,
                source,
                localSyncData(),
                uploadCode,
                canon,
                ack
            )
        }
    }
}

/** Add remotely-known names only for still-live favorites we lack a name for. */
private fun mergeNames(
    local: Map<Int, String>,
    remote: Map<String, String>,
    live: Set<Int>
): Map<Int, String> {
    // Example: remote {"12":"News","x":"A","7":""} with live {12,7} and empty local gives
    // [(12,"News")]; "x" is not an Int and 7 has a blank name.
    val add = remote.mapNotNull { (k, v) ->
        val id = k.toIntOrNull() ?: return@mapNotNull null
        if (id !in live || v.isBlank() || local[id] != null) null else id to v
    }
    // Returning local itself, not a copy, is what lets the caller detect "no change" by reference.
    if (add.isEmpty()) return local
    return local + add
}
