package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Persisted app state. Every property has a default so that stored data missing a field still
 * decodes, and a field added later must get a default too, or older saved state stops loading.
 * Because it is a data class, changes are made with copy(), which keeps every field that isn't
 * named.
 */
@Serializable
data class PersistedState(
    val savedCredentials: SavedCredentials? = null,
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    val bySource: Map<String, SourceState> = emptyMap(),
    val rememberMe: Boolean = true,
    // Signed-in accounts + the one driving this session
    // + the separate parental-lock PIN hash.
    val profiles: List<SavedCredentials> = emptyList(),
    val activeProfileUsername: String? = null,
    val parentalPinHash: String? = null,
    // One-time welcome/onboarding pane — true once the user has dismissed it.
    val onboardingSeen: Boolean = false,
    // 18+ lock — whether adult content has been revealed; persisted so the
    // reveal survives restarts.
    val adultRevealed: Boolean = false,
    // Kids Mode and the categories it allows, judged separately for
    // live / movies / series.
    val kidsMode: Boolean = false,
    val kidsAllowedLiveCategories: Set<String> = emptySet(),
    val kidsAllowedMovieCategories: Set<String> = emptySet(),
    val kidsAllowedSeriesCategories: Set<String> = emptySet(),
    val homeCategoriesLive: Set<String> = emptySet(),
    val homeCategoriesMovie: Set<String> = emptySet(),
    val homeCategoriesSeries: Set<String> = emptySet(),
    // Offline-playable downloads: the persisted catalog of finished files +
    // the download queue toggle (on by default).
    val downloads: List<DownloadedItem> = emptyList(),
    val downloadQueueMode: Boolean = true,
    // Default look: MidnightLime palette.
    val themeId: String = "MidnightLime",
    val uiScale: Float = 0.9f,
    val language: String = "en",
    // The access code the user entered. Null until entered.
    val enteredAccessPin: String? = null,
    // The access code that was last verified online. Null until the first
    // online verify.
    val cachedAccessPin: String? = null,
    val watchProgress: List<WatchProgress> = emptyList(),
    val watchedMovieUrls: List<String> = emptyList(), // watched movies (by stream url)
    val watchedSeriesIds: List<Int> = emptyList(), // fully-watched series ids
    // Recent search-query history.
    val searchHistory: List<String> = emptyList(),
    // Player aspect / resize mode applied when a stream opens.
    val resizeMode: String = "FIT",
    // Series intro skip — per series (seriesId → seconds).
    val introSkips: Map<Int, Long> = emptyMap(),
    // Default skip (seconds) used for series with no saved value. 0 = skip off.
    val introSkipSeconds: Int = 0,
    // The stable per-install device id.
    val deviceId: String? = null,

    // Marker for a pending migration from the old device id; null when none is pending.
    val pendingDeviceIdMigration: String? = null,
    // Short code for the upload feature; null until generated.
    val uploadCode: String? = null,

    // Cached last license verdict so a cold start can gate the app before the
    // network is up. Null licenseStatus = never activated.
    val licenseKey: String? = null,
    val licenseStatus: String? = null,
    val licenseMessage: String? = null,
    val licenseReason: String? = null,
    val licenseDaysLeft: Int? = null,
    val licenseCheckedAt: Long? = null,

    // White-label brand name + single-letter logo mark + accent color (hex).
    // Null until set.
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    val brandAccent: String? = null,
    // The user's own accent (hex) picked in Settings. null = auto.
    val userAccent: String? = null,
    // The launcher icon the user picked. null = the default icon.
    val appIconKey: String? = null,

    // Content filters — user-managed "hide" rules keyed by content surface (live /
    // vod / series). See ContentFilter.
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    // The last-seen provider category set per content surface, keyed like contentFilters.
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    // Last-watched live channel, with its position and category.
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    val lastLiveNum: Int = 0,
    val lastLiveLogo: String? = null,
    val lastLiveSource: String? = null,
    val lastLiveCategoryId: String? = null,
    // Whether to reopen the last watched channel on launch. Off by default.
    val autoOpenLastChannel: Boolean = false,
    val startOnLiveTv: Boolean = false,
    // Home layout. "modern" is the default.
    val homeStyle: String = "modern",
    // Whether the first-run layout picker has been shown once.
    val homeStyleAsked: Boolean = false,
    // Home sections the user has hidden. Empty = every section shows.
    val hiddenHomeSections: List<String> = emptyList(),

    // Last opened server playlist / M3U, remembered so it can be reopened.
    val lastDevicePlaylistId: String? = null,
    val lastDevicePlaylistName: String = "",
    val lastDevicePlaylistPin: String? = null,
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",

    // Follows — subscriptions to playlists / categories / titles.
    val follows: Map<String, Map<String, String>> = emptyMap(),
    // Per followed playlist: the state seen at the last check.
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    // New-item alerts for followed content.
    val followInbox: List<FollowAlert> = emptyList(),
    // Auto-follow: per-source seeded keys so later passes don't re-notify,
    // plus a global on/off.
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    val autoFollowFavorites: Boolean = true,
    // Last seen push-broadcast id; null = never checked.
    val lastBroadcastId: Long? = null,
    val notificationsEnabled: Boolean = true,
    val accountSyncConsent: Boolean? = null,
    val contactEmail: String? = null,

    val whatsNewNotifiedAt: Long? = null,
    // Keyword reminders: the keywords to match and how many minutes ahead to notify.
    val reminderKeywords: List<String> = emptyList(),
    val reminderLeadMinutes: Int = 10,
    // One-shot reminders created from a programme detail page.
    val scheduledReminders: List<ScheduledReminder> = emptyList(),
    // Rolling inbox + new-version flag.
    val notices: List<AppNotice> = emptyList(),
    val updateNoticeVersion: String = "",
    // Timestamps of the cross-app / other-devices / both-apps notices; null = not shown yet.
    val crossAppNoticeAt: Long? = null,
    val otherDevicesNoticeAt: Long? = null,
    val bothAppsNoticeAt: Long? = null
)
