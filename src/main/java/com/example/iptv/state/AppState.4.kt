package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.iptv.data.AppNotice
import com.example.iptv.data.FollowAlert
import com.example.iptv.data.IptvRepository
import com.example.iptv.data.PersistenceStore
import com.example.iptv.data.SourceState
import com.example.iptv.data.visibleNotices
import com.example.iptv.domain.Channel
import com.example.iptv.domain.UserInfo
import kotlinx.coroutines.CoroutineScope

class AppState(
    val scope: CoroutineScope,
    store: PersistenceStore = PersistenceStore(),
) {

    // ── App-level state ────────────────────────────────────────────────────────
    var screen by mutableStateOf(Screen.LOGIN)
    /** Browse tab deep-link: open the full Categories list and/or a category directly. */
    var browseOpenAll by mutableStateOf(false)
    /**
     * Null means no category is opened directly.
     */
    var browseOpenCategory by mutableStateOf<Pair<String, String>?>(null)   // (kind, categoryName)

    // ── Core data state ────────────────────────────────────────────────────────
    var loginState by mutableStateOf(LoginState())
    var repository by mutableStateOf<IptvRepository?>(null)
    var userInfo by mutableStateOf<UserInfo?>(null)
    var profileName by mutableStateOf("Default")

    /**
     * Empty until a time is first written.
     */
    var clock by mutableStateOf("")
    var dateLabel by mutableStateOf("")
    var lastRefreshLabel by mutableStateOf("Never refreshed")

    var isRefreshing by mutableStateOf(false)
    var offline by mutableStateOf(false)

    /** When the data being shown was last fetched, or null if that is not known.
     *  Only moves forward, via [stampDataUpdated]. */
    var dataUpdatedAt by mutableStateOf<Long?>(null); private set

    /** Note that live data as of [at] (an epoch-ms timestamp) has now been loaded. Keeps the
     *  most recent one, so an older or equal timestamp leaves the value unchanged. */
    fun stampDataUpdated(at: Long) {
        // Keeps the larger value: with 1000 stored, a call with 900 or 1000 changes nothing and a
        // call with 1200 sets 1200.
        if (dataUpdatedAt == null || at > dataUpdatedAt!!) dataUpdatedAt = at
    }

    /** When true, the server URL is hidden from view. */
    var urlHidden by mutableStateOf(false)

    /**
     * Null when no channel is chosen.
     */
    var selectedChannel by mutableStateOf<Channel?>(null)

    // Multi-view mode: several live channels played side by side in one viewer.
    // The list of channels to play simultaneously; empty = normal single-channel viewer.
    val multiViewChannels: SnapshotStateList<Channel> = mutableStateListOf()
    // Which multi-view slot's audio is unmuted.
    var multiViewAudioSlot by mutableStateOf(-1)

    /**
     * Sets are replaced rather than mutated, so each change assigns a new set and observers see
     * it.
     */
    var favoriteChannelIds by mutableStateOf(setOf<Int>())
    var favoriteMovieIds   by mutableStateOf(setOf<Int>())
    var favoriteSeriesIds  by mutableStateOf(setOf<Int>())

    // ── Per-source state (favorites + Continue Watching) ─────────────────────
    // Each source keeps its own favorites (channels/movies/series, with change times and names)
    // and its own Continue Watching progress, kept in allSourceState keyed by source.
    internal var favChannelChangedAt = mapOf<Int, Long>()
    internal var favMovieChangedAt   = mapOf<Int, Long>()
    internal var favSeriesChangedAt  = mapOf<Int, Long>()
    // Removal times of Continue Watching entries for the active source.
    internal var removedProgress = mapOf<String, Long>()

    internal var favChannelNames = mapOf<Int, String>()
    internal var favMovieNames   = mapOf<Int, String>()
    internal var favSeriesNames  = mapOf<Int, String>()
    private var allSourceState = mapOf<String, SourceState>()
    private var legacyFavorites: SourceState? = null

    // Source whose state is currently loaded; null when none.
    internal var activeContentSource: String? = null

    // Saves the active source's in-memory favorites and watch progress into allSourceState.
    // No-op when no source is set.
    private fun captureActiveSourceState() {
        // With no active source there is nowhere to file the state, so in-memory edits are not
        // kept.
        val src = activeContentSource ?: return
        // Replaces any earlier entry for this source, so calling this twice in a row stores the
        // latest values.
        allSourceState = allSourceState + (src to SourceState(
            favoriteChannelIds, favoriteMovieIds, favoriteSeriesIds,
            favChannelChangedAt, favMovieChangedAt, favSeriesChangedAt,
            favChannelNames, favMovieNames, favSeriesNames,
            continueWatching, removedProgress))
    }

    // Loads [src]'s saved state into memory. With nothing saved, the legacy favorites are moved
    // onto [src] (outside demo mode); otherwise an empty state is used.
    private fun restoreSourceState(src: String) {
        // Sources with saved state use it unchanged; only a source seen for the first time can
        // receive the legacy favorites.
        val saved = allSourceState[src] ?: run {
            // Demo mode never takes the legacy favorites, so they stay available for the first
            // real source.
            val fromLegacy = legacyFavorites?.takeIf { !demoMode }
            // Legacy favorites go to exactly one source: clearing them here means later new
            // sources start empty.
            fromLegacy?.also { legacyFavorites = null; allSourceState = allSourceState + (src to it) }
                ?: SourceState()
        }
        // Every field is overwritten, including with empty values, so nothing from the previous
        // source carries over.
        favoriteChannelIds = saved.favoriteChannelIds
        favoriteMovieIds   = saved.favoriteMovieIds
        favoriteSeriesIds  = saved.favoriteSeriesIds
        favChannelChangedAt = saved.favChannelChangedAt
        favMovieChangedAt   = saved.favMovieChangedAt
        favSeriesChangedAt  = saved.favSeriesChangedAt
        favChannelNames    = saved.favChannelNames
        favMovieNames      = saved.favMovieNames
        favSeriesNames     = saved.favSeriesNames
        continueWatching   = saved.watchProgress
        removedProgress    = saved.removedProgress
    }


    // ── Follows ────────────────────────────────────────────────────────────────
    // Follow list for the active source, mapping item key → series name.
    var follows by mutableStateOf(mapOf<String, String>()); private set
    var autoFollowFavorites by mutableStateOf(true); private set
    var notificationsEnabled by mutableStateOf(true); private set

    var followInbox by mutableStateOf(listOf<FollowAlert>())
        internal set
    /**
     * Recomputed on every read; alerts for other sources stay in followInbox but are not shown.
     */
    val activeFollowInbox: List<FollowAlert> get() = followInbox.filter { it.source == activeContentSource }

    // ── App Notices ────────────────────────────────────────────────────────────
    // The unread count only covers notices visible under the current kids-mode gating.
    var notices by mutableStateOf<List<AppNotice>>(emptyList()); private set
    /**
     * Notices hidden while kids mode is locked do not count, even when unread.
     */
    val unreadNoticeCount: Int
        get() = visibleNotices(notices, kidsMode && !kidsUnlocked).count { !it.read }
}
