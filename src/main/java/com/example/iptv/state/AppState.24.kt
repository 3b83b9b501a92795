package com.example.iptv.state

import com.example.iptv.MainActivity
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.ContentFilter
import com.example.iptv.data.FilteringRepository
import com.example.iptv.data.IptvRepository
import com.example.iptv.data.ListCache
import com.example.iptv.data.SavedCredentials
import com.example.iptv.data.WatchProgress
import com.example.iptv.data.continueWatchingCards
import com.example.iptv.data.finishWatchProgress
import com.example.iptv.data.normalizeForMatch
import com.example.iptv.data.removeWatchProgress
import com.example.iptv.data.rewatchWatchProgress
import com.example.iptv.player.ResizeMode
import com.example.iptv.player.ScreenMirroring
import kotlinx.coroutines.Job

class AppState {
    internal val listCache = ListCache(MainActivity.getInstance()!!.applicationContext)

    /** Tombstones for removed or finished watch progress, by url. */
    internal var removedProgress: Map<String, Long> = emptyMap()

    /** The content source the loaded account belongs to, or null. */
    var activeContentSource: String? = null

    private var activeSourceCanon: String? = null

    /** Whether the M3U auto sign-in has already run; reset on logout. */
    var m3uAutoSignInConsumed = false
        internal set

    /** Snapshot waiting for the auto-save prompt. */
    private var pendingAutoSave: PendingAutoSave? = null

    private var syncPushJob: Job? = null

    fun recordWatchProgress(target: Screen.Player, positionMs: Long, durationMs: Long) {
        // Live streams and unknown durations have no fraction to resume from, so nothing is
        // recorded or persisted for them.
        if (target.isLive || durationMs <= 0L) return
        // The current url is dropped first so the entry is re-added at the front and never appears
        // twice.
        val others = continueWatching.filterNot { it.url == target.streamUrl }
        val fraction = positionMs.toFloat() / durationMs
        // Nearly finished counts as watched and drops off the shelf.
        if (fraction > 0.95f) {
            // Finishing an episode marks the whole series as watched; only movies are tracked by
            // stream url.
            val sid = target.seriesId
            if (sid != null) {
                watchedSeriesIds = watchedSeriesIds + sid
            } else {
                watchedMovieUrls = watchedMovieUrls + target.streamUrl
            }
            // Finishing leaves a tombstone by url and time so a later merge does not bring the
            // entry back.
            removedProgress = finishWatchProgress(removedProgress, target.streamUrl, currentUnixSeconds())
        }
        // Only positions past the first 15 seconds are worth resuming.
        continueWatching = if (positionMs >= 15000L && !(fraction > 0.95f)) {
            (listOf(
                WatchProgress(
                    target.streamUrl, target.title, target.subtitle, target.posterUrl,
                    positionMs, durationMs, target.seriesId, currentUnixSeconds()
                )
            ) + others).take(20).also {
                // Recording fresh progress lifts the tombstone, so a finished title watched again
                // can return to the shelf.
                removedProgress = rewatchWatchProgress(removedProgress, target.streamUrl, target.seriesId)
            }
        } else {
            others
        }
        persist()
        scheduleSyncPush()
    }

    fun resumePositionFor(url: String): Long =
        continueWatching.firstOrNull { it.url == url }?.positionMs ?: 0L

    fun continueWatchingDisplay(): List<WatchProgress> = continueWatchingCards(continueWatching)

    fun rememberResizeMode(mode: ResizeMode) {
        if (preferredResizeMode == mode) return
        preferredResizeMode = mode
        persist()
    }

    fun applyUiScale(scale: Float) {
        // The scale is snapped first so near-equal values do not trigger a needless persist.
        val s = snapUiScale(scale)
        if (uiScale == s) return
        uiScale = s
        persist()
    }

    fun clearWatchProgress(url: String) {
        val (left, removed) = removeWatchProgress(continueWatching, removedProgress, url, currentUnixSeconds())
        continueWatching = left
        removedProgress = removed
        persist()
        scheduleSyncPush()
    }

    /** Most recent first, de-duplicated by normalized text, capped. */
    fun recordSearch(query: String) {
        val t = query.trim()
        if (t.isEmpty()) return
        val folded = normalizeForMatch(t)
        // A query differing only in normalized form replaces the older entry and moves to the
        // front; the list keeps the 12 newest.
        searchHistory = (listOf(t) + searchHistory.filterNot { normalizeForMatch(it) == folded }).take(12)
        persist()
    }

    fun removeSearch(query: String) {
        // Removal matches case-insensitively, which is looser than the normalized match used when
        // recording.
        searchHistory = searchHistory.filterNot { it.equals(query, ignoreCase = true) }
        persist()
    }

    fun clearSearchHistory() {
        searchHistory = emptyList()
        persist()
    }

    fun logout() {
        pendingAutoSave = null
        accountSyncPromptRequested = false
        ScreenMirroring.reset()
        // A demo session clears only session state and leaves caches, profiles and saved sign-in
        // data untouched, and it is not persisted here.
        if (demoMode) {
            syncPushJob?.cancel()
            miniPlayer = null
            repository = null
            userInfo = null
            loginState = LoginState.Idle
            screen = Screen.Login
            setDemoSession(false)
            return
        }
        syncPushJob?.cancel()
        miniPlayer = null
        repository = null
        listCache.clear()
        dataUpdatedAt = null
        userInfo = null
        urlHidden = false
        // Runs while the active source fields are still set, before they are cleared below.
        captureActiveSourceState()
        activeContentSource = null
        activeSourceCanon = null
        contentFilter = ContentFilter()
        follows = emptyMap()
        followInbox = emptyList()
        devicePlaylists = emptyList()
        loginState = LoginState.Idle
        screen = Screen.Login
        activeProfileUsername = null
        savedCredentials = null
        lastDevicePlaylistId = null
        lastDevicePlaylistName = ""
        lastDevicePlaylistPin = null
        lastM3uUrl = null
        lastM3uName = ""
        // Cleared so the M3U auto sign-in can run again after the next start.
        m3uAutoSignInConsumed = false
        persist()
    }

    fun removeProfile(username: String) {
        profiles = profiles.filter { it.username != username }
        // Deleting the active profile also drops its credentials so they are not reused.
        if (activeProfileUsername == username) {
            activeProfileUsername = null
            savedCredentials = null
        }
        persist()
    }

    fun selectProfile(profile: SavedCredentials) {
        savedCredentials = profile
        activeProfileUsername = profile.username
        // The profile is made active before login so the attempt is attributed to it.
        login(
            profile.host, profile.port, profile.username, profile.password,
            profile.profileName, profile.useHttps, true
        )
    }

    fun newProfile() {
        activeProfileUsername = null
        savedCredentials = null
        loginState = LoginState.Idle
    }

    /** Sets or clears the Kids-lock PIN; clearing it also leaves Kids mode. */
    fun setParentalPin(pin: String?) {
        parentalPinHash = pin?.let { makeParentalPinHash(it) }
        // Removing the PIN forces Kids mode off, since Kids mode requires a PIN.
        if (pin == null && kidsMode) {
            kidsMode = false
            // Bumping the version tells filtered views to recompute.
            filterVersion++
        }
        persist()
    }

    fun markOnboardingSeen() {
        onboardingSeen = true
        persist()
    }

    /** Any PIN passes while none is set. */
    fun checkParentalPin(pin: String): Boolean {
        // With no PIN stored every input passes, including an empty string.
        val expected = parentalPinHash ?: return true
        return verifyParentalPinHash(pin, expected)
    }

    val hasParentalPin: Boolean get() = parentalPinHash != null

    /** Kids mode can only be turned on once a PIN exists. */
    fun updateKidsMode(on: Boolean) {
        // Turning Kids mode on without a PIN is silently ignored.
        if (on && parentalPinHash == null) return
        if (kidsMode == on) return
        kidsMode = on
        // The parent enabling Kids mode starts unlocked, so no PIN prompt follows straight away.
        if (on) kidsUnlocked = true
        // Only bumped on a real change; repeated calls return early above.
        filterVersion++
        persist()
    }

    fun kidsAllowedFor(type: KidsContentType): Set<String> = when (type) {
        KidsContentType.LIVE -> kidsAllowedLiveCategories
        KidsContentType.MOVIES -> kidsAllowedMovieCategories
        KidsContentType.SERIES -> kidsAllowedSeriesCategories
    }

    fun updateKidsAllowed(type: KidsContentType, ids: Set<String>) {
        when (type) {
            KidsContentType.LIVE -> kidsAllowedLiveCategories = ids
            KidsContentType.MOVIES -> kidsAllowedMovieCategories = ids
            KidsContentType.SERIES -> kidsAllowedSeriesCategories = ids
        }
        filterVersion++
        persist()
    }

    fun toggleKidsAllowed(type: KidsContentType, id: String) {
        val cur = kidsAllowedFor(type)
        // Flips membership of one category id in the allowed set for that type.
        updateKidsAllowed(type, if (id in cur) cur - id else cur + id)
    }

    fun homeCategoriesFor(type: KidsContentType): Set<String> = when (type) {
        KidsContentType.LIVE -> homeCategoriesLive
        KidsContentType.MOVIES -> homeCategoriesMovie
        KidsContentType.SERIES -> homeCategoriesSeries
    }

    fun updateHomeCategories(type: KidsContentType, ids: Set<String>) {
        when (type) {
            KidsContentType.LIVE -> homeCategoriesLive = ids
            KidsContentType.MOVIES -> homeCategoriesMovie = ids
            KidsContentType.SERIES -> homeCategoriesSeries = ids
        }
        // Home category changes bump the refresh token rather than the filter version, since they
        // change the home layout, not what is filtered.
        refreshToken++
        persist()
    }

    fun toggleHomeCategory(type: KidsContentType, id: String) {
        val cur = homeCategoriesFor(type)
        updateHomeCategories(type, if (id in cur) cur - id else cur + id)
    }

    fun unlockKids(pin: String): Boolean {
        if (!checkParentalPin(pin)) return false
        kidsUnlocked = true
        return true
    }

    /** The repository without the content filter wrapped around it. */
    private fun unfilteredRepository(): IptvRepository? =
        (repository as? FilteringRepository)?.delegate ?: repository
}
