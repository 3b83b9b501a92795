package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.favShareGet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState {
    private val scope: CoroutineScope
    internal var favChannelChangedAt: Map<Int, Long>
    internal var favMovieChangedAt: Map<Int, Long>
    internal var favSeriesChangedAt: Map<Int, Long>
    internal var favChannelNames: Map<Int, String>
    internal var favMovieNames: Map<Int, String>
    internal var favSeriesNames: Map<Int, String>
    private var activeSourceCanon: String?
    private var deviceId: String

    /**
     * Fetches a shared favorites bundle by its share code and imports it,
     * matching the shared items against the currently loaded catalog.
     * Returns a summary for the UI.
     */
    suspend fun importFavorites(codeRaw: String): FavImportSummary {
        val repo = repository ?: return FavImportSummary(ok = false)
        // Share codes are matched case-insensitively, and spaces, dashes and other separators are
        // dropped, so "ab-12 cd" becomes "AB12CD".
        val code = codeRaw.uppercase().filter { it.isLetterOrDigit() }
        if (code.isEmpty()) return FavImportSummary(ok = false)
        val r = favShareGet(code)
        val names = r.names
        if (!r.ok || names == null) {
            return FavImportSummary(ok = false, error = r.message)
        }
        // Snapshot the catalog for matching (failures -> empty list).
        val chans = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList())
        val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
        val series = runCatching { repo.series(null) }.getOrDefault(emptyList())
        var added = 0
        var already = 0
        val missing = ArrayList<String>()
        val newChannels = favoriteChannelIds.toMutableSet()
        val newMovies = favoriteMovieIds.toMutableSet()
        val newSeries = favoriteSeriesIds.toMutableSet()
        val newNames = HashMap<String, MutableMap<Int, String>>()
        // Matches the shared keys of one kind against the catalog, adding found ids to [into]
        // and collecting the keys that are not in the catalog.
        fun <T> applyKind(
            catKey: String,
            sharedKeys: List<String>,
            catalog: List<T>,
            idOf: (T) -> Int,
            keyOf: (T) -> String,
            into: MutableSet<Int>
        ) {
            val nameMap = newNames.getOrPut(catKey) { HashMap() }
            for (key in sharedKeys) {
                // Matching is a linear scan per shared key, so an import costs shared keys times
                // catalog size. When two catalog items share a key, the first one wins.
                val item = catalog.firstOrNull { keyOf(it) == key }
                if (item == null) {
                    missing.add(key)
                    continue
                }
                val id = idOf(item)
                // A key that resolves to an id already in favorites, or one repeated in the same
                // bundle, counts as "already" and leaves the stored name unchanged.
                if (into.add(id)) {
                    added++
                    nameMap[id] = key
                } else {
                    already++
                }
            }
        }
        applyKind("live", names.live, chans,
            { it.streamId }, { contentKey("live", it) },
            newChannels,
        )
        applyKind("movies", names.movies, movies,
            { it.streamId }, { contentKey("movies", it) },
            newMovies,
        )
        applyKind("series", names.series, series,
            { it.seriesId }, { contentKey("series", it) },
            newSeries,
        )
        // With nothing added, nothing is persisted or pushed, even when keys were missing or
        // already present.
        if (added > 0) {
            // Stamp the newly-added ids with the import time.
            val at = currentUnixSeconds()
            // Only ids new to this import are stamped; ids already in favorites keep their earlier
            // change time, because the difference is taken against the sets from before the
            // import.
            favChannelChangedAt = favChannelChangedAt + (newChannels - favoriteChannelIds).associateWith { at }
            favMovieChangedAt = favMovieChangedAt + (newMovies - favoriteMovieIds).associateWith { at }
            favSeriesChangedAt = favSeriesChangedAt + (newSeries - favoriteSeriesIds).associateWith { at }
            // The change-time maps are updated first, because they diff against the id sets from
            // before the import. Swapping the order would make that difference empty.
            favoriteChannelIds = newChannels
            favoriteMovieIds = newMovies
            favoriteSeriesIds = newSeries
            favChannelNames = favChannelNames + newNames["live"].orEmpty()
            favMovieNames = favMovieNames + newNames["movies"].orEmpty()
            favSeriesNames = favSeriesNames + newNames["series"].orEmpty()
            persist()
            scheduleSyncPush()
        }
        return FavImportSummary(
            ok = true,
            imported = added,
            alreadyHad = already,
            notInCatalog = missing,
        )
    }

    // ── Favorites sync ──────────────────────────────────────────────────────

    /**
     * Launches a pull of the synced favorites for [source]. No-op in demo mode,
     * without account sync consent, or when the device id or source is blank.
     */
    private fun pullSyncForSource(source: String) {
        if (demoMode) return
        // Account sync requires the user's consent.
        if (accountSyncConsent != true) return
        val device = deviceId
        if (device.isBlank() || source.isBlank()) return
        // A missing canonical source is passed on as an empty string instead of cancelling the
        // pull.
        val canon = activeSourceCanon ?: ""
        scope.launch { pullSyncForSource(device, source, this@AppState, canon) }
    }
}
