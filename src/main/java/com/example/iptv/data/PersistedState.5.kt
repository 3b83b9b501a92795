package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
data class PersistedState(
    val savedCredentials: SavedCredentials? = null,
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    // Last-change stamps per favourite id.
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    // Per-source cached data, keyed by source.
    val bySource: Map<String, SourceState> = emptyMap(),
    val rememberMe: Boolean = true,
    // Saved profiles, each with its own credentials. `activeProfileUsername` names the one that is
    // currently signed in.
    val profiles: List<SavedCredentials> = emptyList(),
    val activeProfileUsername: String? = null,
    // Parental control PIN, stored as a hash; null = not set.
    val parentalPinHash: String? = null,
    // Whether the first-run onboarding has been shown.
    val onboardingSeen: Boolean = false,
    // Whether adult content is revealed for the session.
    val adultRevealed: Boolean = false,
    // Kids profile on; the sets below hold the categories it may browse.
    val kidsMode: Boolean = false,
    val kidsAllowedLiveCategories: Set<String> = emptySet(),
    val kidsAllowedMovieCategories: Set<String> = emptySet(),
    val kidsAllowedSeriesCategories: Set<String> = emptySet(),
    // Home categories selected per content type.
    val homeCategoriesLive: Set<String> = emptySet(),
    val homeCategoriesMovie: Set<String> = emptySet(),
    val homeCategoriesSeries: Set<String> = emptySet(),
    // Downloaded movies/episodes.
    val downloads: List<DownloadedItem> = emptyList(),
    // When on, the download button queues an item instead of starting it immediately.
    val downloadQueueMode: Boolean = false,
    // Selected app theme id.
    val themeId: String = "silver",
    // Global UI scale applied on top of the device density. 1.0 = normal.
    val uiScale: Float = 1.0f,
    // App UI language tag, or "" to follow the device.
    val language: String = "",
    // Legacy access PIN fields.
    val enteredAccessPin: String? = null,
    val cachedAccessPin: String? = null,
    // Resume positions for movies/episodes.
    val watchProgress: List<WatchProgress> = emptyList(),
    // VOD urls the user has finished watching.
    val watchedMovieUrls: List<String> = emptyList(),
    // Series where all episodes are watched.
    val watchedSeriesIds: List<Int> = emptyList(),
    val searchHistory: List<String> = emptyList(),
    // Video resize mode, saved so the chosen framing survives an app restart.
    val resizeMode: String = com.example.iptv.player.PlaybackPrefs.DEFAULT_RESIZE,
    // Per-series position (ms) of the "Skip intro" tap.
    val introSkips: Map<Int, Long> = emptyMap(),
    // Seconds an intro skip jumps.
    val introSkipSeconds: Int = 85,
    // Anonymous random id sent as device_id with uploads. User-resettable from Settings.
    val deviceId: String? = null,
    // Former device id, kept until the server-side re-key is done; null otherwise.
    val pendingDeviceIdMigration: String? = null,
    // Code that groups this device's uploaded libraries on the server.
    val uploadCode: String? = null,
    // Entered license key and the cached last response from the license server. null until the
    // user enters a key.
    val licenseKey: String? = null,
    /** Cached server status, e.g. "active" or "expired"; null if never checked. */
    val licenseStatus: String? = null,
    /** Server message to show. */
    val licenseMessage: String? = null,
    /** Reason code from the server for non-active results. */
    val licenseReason: String? = null,
    /** Days of validity left when last verified. */
    val licenseDaysLeft: Int? = null,
    /** Time of the last successful license check. */
    val licenseCheckedAt: Long? = null,
    // White-label brand overrides; blank = stock branding.
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    val brandAccent: String? = null,
    // Accent palette override (built-in theme id) used instead of the brand accent when set.
    val userAccent: String? = null,
    // Chosen launcher icon alias key.
    val appIconKey: String? = null,
    // Per-playlist adult content filter, keyed by playlist or user.
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    // Per-source category snapshots for auto-seed diffing, keyed like contentFilters.
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    // Last-watched live channel + startup-screen policy.
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    val lastLiveNum: Int = 1,
    val lastLiveLogo: String? = null,
    val lastLiveSource: String? = null,
    val lastLiveCategoryId: String? = null,
    val autoOpenLastChannel: Boolean = true,
    val startOnLiveTv: Boolean = true,
    /** Home layout: "modern" (hero+carousels) or "classic" (compact grids of the same sections). */
    val homeStyle: String = "modern",
    /** Whether the one-time Home-layout choice has been shown/decided (flip so it never re-prompts). */
    val homeStyleAsked: Boolean = false,
    // Home section ids the user hid.
    val hiddenHomeSections: List<String> = emptyList(),
    /** Autoreload memory: the last chosen device or M3U playlist. */
    val lastDevicePlaylistId: String? = null,
    val lastDevicePlaylistName: String = "",
    /** App PIN that protects lastDevicePlaylistId. */
    val lastDevicePlaylistPin: String? = null,
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",
    val follows: Map<String, Map<String, String>> = emptyMap(),
    @kotlinx.serialization.SerialName("follow_snapshots")
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    @kotlinx.serialization.SerialName("follow_inbox")
    val followInbox: List<FollowAlert> = emptyList(),
    @kotlinx.serialization.SerialName("auto_follow_seeded")
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    @kotlinx.serialization.SerialName("auto_follow_favorites")
    val autoFollowFavorites: Boolean = true,
    @kotlinx.serialization.SerialName("last_broadcast_id")
    val lastBroadcastId: Long? = null,
    /** In-app notifications toggle, beside the OS permission. */
    val notificationsEnabled: Boolean = true,
    /** Cloud account sync opt-in. */
    @kotlinx.serialization.SerialName("account_sync_consent")
    val accountSyncConsent: Boolean? = null,
    /** Contact email. */
    val contactEmail: String? = null,
    /** Last version a "What's new" notification was shown for. */
    @kotlinx.serialization.SerialName("whats_new_notified_at")
    val whatsNewNotifiedAt: Long? = null,
    /** Title keywords that trigger a reminder notification. Empty = feature off. */
    @kotlinx.serialization.SerialName("reminder_keywords")
    val reminderKeywords: List<String> = emptyList(),
    /** How many minutes ahead to be reminded. */
    @kotlinx.serialization.SerialName("reminder_lead_minutes")
    val reminderLeadMinutes: Int = 10,
    /** Explicitly scheduled programs to notify about before they start. */
    val scheduledReminders: List<ScheduledReminder> = emptyList(),
    /** App-wide announcements with their read/dismiss state. */
    val notices: List<AppNotice> = emptyList(),
    /** Last update version an automatic "What's new" notice was issued for. */
    val updateNoticeVersion: String = "",
    /** Time of the last cross-app notice. */
    val crossAppNoticeAt: Long? = null,
    /** Time of the last "open on your other devices" notice. */
    val otherDevicesNoticeAt: Long? = null,
    /** Time of the last "both apps" notice. */
    val bothAppsNoticeAt: Long? = null,
)
