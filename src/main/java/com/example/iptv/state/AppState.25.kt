package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.AdultContent
import com.example.iptv.data.AdultFilter
import com.example.iptv.data.CachingRepository
import com.example.iptv.data.ContentFilter
import com.example.iptv.data.FilteringRepository
import com.example.iptv.data.IptvRepository
import com.example.iptv.data.KidsFilter
import com.example.iptv.data.ListCache
import com.example.iptv.domain.Category

class AppState(
    private val listCache: ListCache,
) {
    private var allFollows: Map<String, Map<String, String>> = emptyMap()
    // Every source's filter, keyed by source key, so switching sources
    // restores that source's own hidden-item list.
    private var contentFilters: Map<String, ContentFilter> = emptyMap()
    /**
     * The seed list last applied to each source, used to tell newly detected seeds from ones
     * already folded in.
     */
    private var seededSnapshots: Map<String, List<String>> = emptyMap()
    internal var activeContentSource: String? = null
    private var activeSourceCanon: String? = null
    private var pendingAutoSave: PendingAutoSave? = null

    /** The categories offered by the Kids Mode picker for [type]: the unfiltered
     *  catalogue minus every category the user has hidden. Empty when there is
     *  no repository. */
    suspend fun kidsPickerCategories(type: KidsContentType): List<Category> {
        // No repository means no catalogue, so the picker shows nothing rather than an error.
        val repo = unfilteredRepository() ?: return emptyList()
        return when (type) {
            // The picker uses the unfiltered catalogue so categories outside the current Kids
            // allow-list can still be chosen, while user-hidden ones stay out.
            KidsContentType.LIVE ->
                repo.liveCategories().filterNot { it.id in contentFilter.hiddenLiveCategories }
            KidsContentType.MOVIES ->
                repo.vodCategories().filterNot { it.id in contentFilter.hiddenMovieCategories }
            KidsContentType.SERIES ->
                repo.seriesCategories().filterNot { it.id in contentFilter.hiddenSeriesCategories }
        }
    }

    /** Reveals or re-hides the Adult category and persists the choice. */
    fun revealAdultContent(revealed: Boolean) { adultRevealed = revealed; persist() }

    /**
     * Wraps [delegate] with client-side hiding: the user's hidden-item list,
     * the Kids Mode allow-lists and the Adult filter, each read on demand.
     */
    private fun wrapWithFilter(delegate: IptvRepository): IptvRepository =
        FilteringRepository(
            delegate = delegate,
            policy = { contentFilter },
            kids = {
                KidsFilter(
                    enabled = kidsMode,
                    allowedLiveCategories = kidsAllowedLiveCategories,
                    allowedMovieCategories = kidsAllowedMovieCategories,
                    allowedSeriesCategories = kidsAllowedSeriesCategories,
                )
            },
            adult = { AdultFilter(AdultContent.hiding(adultRevealed)) },
        )

    /**
     * Freshness layer over [delegate], backed by [listCache]. An invalidation
     * bumps [refreshToken] so the rails re-query.
     */
    private fun withCache(delegate: IptvRepository): IptvRepository =
        CachingRepository(
            delegate = delegate,
            listCache = listCache,
            clock = { currentUnixSeconds() },
            stateSalt = { at: Long -> withCacheAt(at) },
            cacheOff = { off: Boolean -> withCacheOff(off) },
            onInvalidate = { refreshToken += 1 },
        )

    /**
     * Stable per-source key for an M3U link: the link without its scheme,
     * lower-cased. A link with no scheme is used whole.
     */
    internal fun m3uSourceKey(link: String): String =
        "m3u:" + link.substringAfter("://", link).lowercase()

    /**
     * Makes [sourceKey] the active source: swaps the per-source state and
     * follows, then restores (or seeds from [seedHiddenLiveCategories]) its
     * content filter.
     */
    private fun activateFilterFor(
        sourceKey: String,
        seedHiddenLiveCategories: List<String> = emptyList(),
        sourceCanon: String? = null,
    ) {
        // Any snooze of the account-sync prompt belongs to the previous source and is cleared on
        // every switch.
        setAccountSyncPromptSnoozed(false)
        // Drop any pending auto-save of the previous source so it can't land
        // in the new source's slot.
        pendingAutoSave = null
        // Save the previous source's state, then switch and restore this
        // source's state and follows.
        captureActiveSourceState()
        activeContentSource = sourceKey
        activeSourceCanon = sourceCanon
        restoreSourceState(sourceKey)
        // A source with no recorded follows gets an empty map, not the previous source's follows.
        setFollows(allFollows[sourceKey].orEmpty())
        // Keep only the follow alerts that belong to this source.
        followInbox = followInbox.filter { it.source == sourceKey }
        // Pull other devices' sync data for this source.
        pullSyncForSource(sourceKey)
        // A saved filter, even an empty one, takes precedence over the seed list; seeding from
        // scratch happens only the first time a source is activated.
        val saved = contentFilters[sourceKey]
        if (saved == null) {
            // No saved filter yet: start from the detected seed list, if any.
            if (seedHiddenLiveCategories.isEmpty()) {
                // Nothing is stored or persisted here, so a later activation with a non-empty seed
                // list still takes the first-time seeding path.
                contentFilter = ContentFilter()
            } else {
                // Seeded entries have no separate name, so the id doubles as the display name.
                val seeded = ContentFilter(hiddenLiveCategories = seedHiddenLiveCategories.associateWith { it })
                contentFilter = seeded
                contentFilters = contentFilters + (sourceKey to seeded)
                seededSnapshots = seededSnapshots + (sourceKey to seedHiddenLiveCategories)
                persist()
            }
        } else {
            val lastSeed = seededSnapshots[sourceKey].orEmpty().toSet()
            // Only seeds absent from the last snapshot count as new, so a category the user un-hid
            // after an earlier seeding is not hidden again. Example: last seed {a, b}, current
            // seed [a, b, c] gives newSeeds [c].
            val newSeeds = seedHiddenLiveCategories.filter { it !in lastSeed }
            when {
                // Fold in newly detected categories that weren't seeded before.
                newSeeds.isNotEmpty() -> {
                    // Existing entries win on id clash only for ids already present; new seeds are
                    // added with their id as the display name, and the user's own hides and
                    // un-hides are kept.
                    val merged = saved.copy(
                        hiddenLiveCategories = saved.hiddenLiveCategories + newSeeds.associateWith { it },
                    )
                    contentFilter = merged
                    contentFilters = contentFilters + (sourceKey to merged)
                    // The snapshot stores the full current seed list, not just the new ids, so the
                    // next comparison is against what was detected this time.
                    seededSnapshots = seededSnapshots + (sourceKey to seedHiddenLiveCategories)
                    persist()
                }
                // A seed was dropped: remember the new snapshot without touching
                // the filter.
                seedHiddenLiveCategories.toSet() != lastSeed -> {
                    contentFilter = saved
                    seededSnapshots = seededSnapshots + (sourceKey to seedHiddenLiveCategories)
                    persist()
                }
                else -> contentFilter = saved
            }
        }
    }

    /** Updates the filter in force for the active source (and remembers it under
     *  that source), then bumps [filterVersion] and persists. */
    private fun updateFilter(next: ContentFilter) {
        contentFilter = next
        // With no active source the change applies only in memory for this session's filter and is
        // not kept per source.
        activeContentSource?.let { src -> contentFilters = contentFilters + (src to next) }
        // Bumped on every change, even one that leaves the filter equal, so observers always
        // re-read.
        filterVersion += 1
        persist()
    }

    /** Hide a whole Live category from every Live surface. Persists (scoped to
     *  the active source). [name] falls back to the raw id when blank. */
    fun hideLiveCategory(id: String, name: String) {
        // Hiding an id that is already hidden overwrites its stored name with the new one.
        updateFilter(contentFilter.copy(
            hiddenLiveCategories = contentFilter.hiddenLiveCategories + (id to name.ifBlank { id }),
        ))
    }

    /** Undo [hideLiveCategory] — the category returns to every Live surface. */
    fun showLiveCategory(id: String) {
        updateFilter(contentFilter.copy(
            hiddenLiveCategories = contentFilter.hiddenLiveCategories - id,
        ))
    }

    /** Hide a single live channel everywhere ("don't show me this channel").
     *  Persists (scoped to the active source). */
    fun hideChannel(id: Int, name: String) {
        // Channel names are stored as given; unlike categories there is no fallback to the id for
        // a blank name.
        updateFilter(contentFilter.copy(
            hiddenChannels = contentFilter.hiddenChannels + (id to name),
        ))
    }

    /** Undo [hideChannel] — the channel returns to every surface. */
    fun showChannel(id: Int) {
        updateFilter(contentFilter.copy(
            hiddenChannels = contentFilter.hiddenChannels - id,
        ))
    }

    /** Hide a whole VOD (movies) category from every Movies surface.
     *  [name] falls back to the raw id when blank. Persists (scoped to the
     *  active source). */
    fun hideMovieCategory(id: String, name: String) {
        updateFilter(contentFilter.copy(
            hiddenMovieCategories = contentFilter.hiddenMovieCategories + (id to name.ifBlank { id }),
        ))
    }

    /** Undo [hideMovieCategory] — the category returns to every Movies surface. */
    fun showMovieCategory(id: String) {
        updateFilter(contentFilter.copy(
            hiddenMovieCategories = contentFilter.hiddenMovieCategories - id,
        ))
    }

    /** Hide a single movie everywhere. Persists (scoped to the active source). */
    fun hideMovie(id: Int, name: String) {
        updateFilter(contentFilter.copy(
            hiddenMovies = contentFilter.hiddenMovies + (id to name),
        ))
    }

    /** Undo [hideMovie] — the movie returns to every surface. */
    fun showMovie(id: Int) {
        updateFilter(contentFilter.copy(
            hiddenMovies = contentFilter.hiddenMovies - id,
        ))
    }

    /** Hide a whole series (TV) CATEGORY from every Series surface.
     *  [name] falls back to the raw id when blank. Persists (scoped to the
     *  active source). */
    fun hideSeriesCategory(id: String, name: String) {
        updateFilter(contentFilter.copy(
            hiddenSeriesCategories = contentFilter.hiddenSeriesCategories + (id to name.ifBlank { id }),
        ))
    }

    /** Undo [hideSeriesCategory] — the category returns to every Series surface. */
    fun showSeriesCategory(id: String) {
        updateFilter(contentFilter.copy(
            hiddenSeriesCategories = contentFilter.hiddenSeriesCategories - id,
        ))
    }

    /** Hide a single series everywhere. Persists (scoped to the active source). */
    fun hideSeries(id: Int, name: String) {
        updateFilter(contentFilter.copy(
            hiddenSeries = contentFilter.hiddenSeries + (id to name),
        ))
    }

    /** Undo [hideSeries] — the series returns to every surface. */
    fun showSeries(id: Int) {
        updateFilter(contentFilter.copy(
            hiddenSeries = contentFilter.hiddenSeries - id,
        ))
    }

    /** Empty the hidden list for the active source. */
    fun showAllHidden() {
        // Only the active source's filter is cleared; other sources keep their own hidden lists.
        updateFilter(ContentFilter())
    }

    /** Remembered intro-skip position (ms) for [seriesId], or null when none
     *  is set. */
    fun introSkipFor(seriesId: Int): Long? = introSkips[seriesId]

    /** Remember [positionMs] as [seriesId]'s intro-skip target (clamped at 0)
     *  and persist it. */
    fun setIntroSkip(seriesId: Int, positionMs: Long) {
        // A negative position is stored as 0, for example -1500 becomes 0.
        introSkips = introSkips + (seriesId to positionMs.coerceAtLeast(0))
        persist()
    }

    /** Forget [seriesId]'s intro-skip target. */
    fun clearIntroSkip(seriesId: Int) {
        // Skips persist when nothing was stored, avoiding a needless write.
        if (seriesId in introSkips) {
            introSkips = introSkips - seriesId
            persist()
        }
    }
}
