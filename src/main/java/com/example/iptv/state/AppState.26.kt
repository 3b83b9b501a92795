package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.ContentFilter
import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.PersistedState
import com.example.iptv.data.PersistenceStore
import com.example.iptv.data.SourceState
import com.example.iptv.data.pruneFavChangedAt
import com.example.iptv.theme.AppThemes
import kotlinx.coroutines.CoroutineScope

/**
 * Holds all user-facing state and writes it as one PersistedState snapshot on each persist(); no
 * field is saved on its own.
 */
class AppState {
    private val scope: CoroutineScope
    private val store: PersistenceStore

    /**
     * Per-favourite change times in Unix seconds, keyed by id; persist() prunes them against the
     * matching favourite set.
     */
    internal var favChannelChangedAt: Map<Int, Long>
    internal var favMovieChangedAt: Map<Int, Long>
    internal var favSeriesChangedAt: Map<Int, Long>
    internal var removedProgress: Map<String, Long>
    private var allSourceState: Map<String, SourceState>
    private var legacyFavorites: SourceState?
    private var allFollows: Map<String, Map<String, String>>
    internal var followSnapshots: Map<String, FollowSnapshot>
    private var autoFollowSeeded: Map<String, Set<String>>
    private var lastBroadcastId: Long?
    private var updateNoticeVersion: String
    private var crossAppNoticeAt: Long?
    private var otherDevicesNoticeAt: Long?
    private var bothAppsNoticeAt: Long?
    private var whatsNewNotifiedAt: Long?
    private var contentFilters: Map<String, ContentFilter>
    /**
     * Saved on every persist() as seededSnapshots, alongside the follow seeding kept in
     * autoFollowSeeded.
     */
    private var seededSnapshots: Map<String, List<String>>
    /**
     * Part of the demo baseline, so leaving a demo puts back the source that was active before it.
     */
    internal var activeContentSource: String?
    private var enteredAccessPin: String?
    private var cachedAccessPin: String?
    private var deviceId: String
    private var uploadCode: String
    /**
     * Older device id, saved next to deviceId as uploadCodeOldDeviceId; null means there is no
     * move to record.
     */
    private var pendingDeviceIdMigration: String?
    private var licenseCheckedAt: Long?

    fun updateIntroSkipSeconds(seconds: Int) {
        // Zero or less turns the skip off; anything else is held to 5–300 seconds.
        val clamped = if (seconds <= 0) 0 else seconds.coerceIn(5, 300)
        // Skipping an unchanged value avoids a full persist, which rewrites every field below.
        if (clamped == introSkipSeconds) return
        introSkipSeconds = clamped
        persist()
    }

    // ── Demo session ───────────────────────────────────────────

    private var demoBaseline: DemoBaseline? = null

    /**
     * Calling this with true twice overwrites the baseline, so the second snapshot, which may hold
     * demo data, is what gets restored.
     */
    fun setDemoSession(on: Boolean) {
        // Entering a demo snapshots the user's data; leaving it restores that snapshot.
        if (on) {
            // The snapshot holds references to the current collections and values; restoring
            // assigns them back as they were at entry.
            demoBaseline = DemoBaseline(
                allSourceState, legacyFavorites,
                favoriteChannelIds, favoriteMovieIds, favoriteSeriesIds,
                favChannelChangedAt, favMovieChangedAt, favSeriesChangedAt,
                continueWatching, removedProgress, watchedMovieUrls, watchedSeriesIds,
                searchHistory, introSkips, followInbox, activeContentSource,
                notices, lastBroadcastId,
            )
        } else {
            // Restoring only when demoMode is set means calling this with false outside a demo
            // leaves live data untouched, even if a baseline exists.
            if (demoMode) {
                demoBaseline?.let { b ->
                    allSourceState = b.allSourceState
                    legacyFavorites = b.legacyFavorites
                    favoriteChannelIds = b.favoriteChannelIds
                    favoriteMovieIds = b.favoriteMovieIds
                    favoriteSeriesIds = b.favoriteSeriesIds
                    favChannelChangedAt = b.favChannelChangedAt
                    favMovieChangedAt = b.favMovieChangedAt
                    favSeriesChangedAt = b.favSeriesChangedAt
                    continueWatching = b.continueWatching
                    removedProgress = b.removedProgress
                    watchedMovieUrls = b.watchedMovieUrls
                    watchedSeriesIds = b.watchedSeriesIds
                    searchHistory = b.searchHistory
                    introSkips = b.introSkips
                    followInbox = b.followInbox
                    activeContentSource = b.activeContentSource
                    notices = b.notices
                    lastBroadcastId = b.lastBroadcastId
                }
            }
            // The baseline is dropped even when demoMode was already off, so a later exit can
            // never restore a stale snapshot.
            demoBaseline = null
        }
        // The flag is flipped last, so persist() called during restore still sees demo mode and
        // writes nothing.
        demoMode = on
    }

    internal fun persist() {
        // Demo sessions are a sandbox — nothing they do writes to storage.
        if (demoMode) return
        val nowSec = currentUnixSeconds()
        // The change-time maps are pruned against the current favourite sets before saving, so the
        // stored times stay in step with what is actually stored.
        favChannelChangedAt = pruneFavChangedAt(favChannelChangedAt, favoriteChannelIds, nowSec)
        favMovieChangedAt = pruneFavChangedAt(favMovieChangedAt, favoriteMovieIds, nowSec)
        favSeriesChangedAt = pruneFavChangedAt(favSeriesChangedAt, favoriteSeriesIds, nowSec)
        // The active source's live state is folded into allSourceState first; otherwise the saved
        // map could lag behind the session.
        captureActiveSourceState()
        // Credentials and the last M3U link are written only when rememberMe is on; with it off
        // they are saved as null and the name as empty.
        store.save(
            PersistedState(
                savedCredentials = if (rememberMe) savedCredentials else null,
                favoriteChannelIds = favoriteChannelIds,
                favoriteMovieIds = favoriteMovieIds,
                favoriteSeriesIds = favoriteSeriesIds,
                favChannelChangedAt = favChannelChangedAt,
                favMovieChangedAt = favMovieChangedAt,
                favSeriesChangedAt = favSeriesChangedAt,
                allSourceState = allSourceState,
                rememberMe = rememberMe,
                profiles = profiles,
                activeProfileUsername = activeProfileUsername,
                parentalPinHash = parentalPinHash,
                adultRevealed = adultRevealed,
                kidsMode = kidsMode,
                kidsAllowedLiveCategories = kidsAllowedLiveCategories,
                kidsAllowedMovieCategories = kidsAllowedMovieCategories,
                kidsAllowedSeriesCategories = kidsAllowedSeriesCategories,
                homeCategoriesLive = homeCategoriesLive,
                homeCategoriesMovie = homeCategoriesMovie,
                homeCategoriesSeries = homeCategoriesSeries,
                onboardingSeen = onboardingSeen,
                offlineDownloads = offlineDownloads,
                downloadQueueMode = downloadQueueMode,
                themeKey = AppThemes.current.name,
                uiScale = uiScale,
                languageCode = language.code,
                enteredAccessPin = enteredAccessPin,
                cachedAccessPin = cachedAccessPin,
                continueWatching = continueWatching,
                watchedMovieUrls = watchedMovieUrls.toList(),
                watchedSeriesIds = watchedSeriesIds.toList(),
                searchHistory = searchHistory,
                preferredResizeMode = preferredResizeMode.name,
                introSkips = introSkips,
                introSkipSeconds = introSkipSeconds,
                uploadCodeDeviceId = deviceId,
                uploadCodeOldDeviceId = pendingDeviceIdMigration,
                uploadCode = uploadCode,
                licenseKey = licenseKey,
                licenseStatus = licenseStatus,
                licenseMessage = licenseMessage,
                licenseReason = licenseReason,
                licenseTrialDaysLeft = trialDaysLeft,
                licenseCheckedAt = licenseCheckedAt,
                brandName = brandName, brandLogoLetter = brandLogoLetter, brandAccent = brandAccent,
                userAccent = userAccent,
                appIconGroup = appIconCurrent,
                contentFilters = contentFilters,
                seededSnapshots = seededSnapshots,
                wizardLastLiveStreamId = lastLiveStreamId,
                wizardLastLiveName = lastLiveName,
                wizardLastLiveNum = lastLiveNum,
                wizardLastLiveLogo = lastLiveLogo,
                wizardLastLiveSource = lastLiveSource,
                wizardLastLiveCategoryId = lastLiveCategoryId,
                wizardAutoOpenLastChannel = autoOpenLastChannel,
                wizardStartOnLiveTv = startOnLiveTv,
                homeStyleKey = homeStyle.key,
                homeStyleAsked = homeStyleAsked,
                hiddenHomeSections = hiddenHomeSections.toList(),
                lastDevicePlaylistId = lastDevicePlaylistId,
                lastDevicePlaylistName = lastDevicePlaylistName,
                lastDevicePlaylistPin = lastDevicePlaylistPin,
                lastM3uUrl = if (rememberMe) lastM3uUrl else null,
                lastM3uName = if (rememberMe) lastM3uName else "",
                allFollowState = allFollows,
                followSnapshots = followSnapshots,
                followInbox = followInbox,
                followInitialized = autoFollowSeeded,
                autoFollowFavorites = autoFollowFavorites,
                lastBroadcastId = lastBroadcastId,
                notificationsEnabled = notificationsEnabled,
                accountSyncConsent = accountSyncConsent,
                contactEmail = contactEmail,
                lastWhatsNewNotifiedAt = whatsNewNotifiedAt,
                reminderKeywords = reminderKeywords,
                reminderLeadMinutes = reminderLeadMinutes,
                scheduledReminders = scheduledReminders,
                notices = notices,
                lastUpdateNoticeVersion = updateNoticeVersion,
                lastCrossAppNoticeAt = crossAppNoticeAt,
                lastOtherDevicesNoticeAt = otherDevicesNoticeAt,
                lastBothAppsNoticeAt = bothAppsNoticeAt,
            ),
        )
    }

}
