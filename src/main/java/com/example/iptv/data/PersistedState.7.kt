package com.example.iptv.data

import kotlinx.serialization.Serializable

// Serializable app state that is kept between launches.
@Serializable
data class PersistedState(
    val savedCredentials: SavedCredentials? = null,
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    // Per-item favourite-change times (item id → epoch ms).
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    val bySource: Map<String, SourceState> = emptyMap(),
    val rememberMe: Boolean = true,
    // Multiple saved accounts (profiles) and which one is currently active.
    val profiles: List<SavedCredentials> = emptyList(),
    val activeProfileUsername: String? = null,
    // Parental controls: PIN hash for the app lock plus the hide / kids-mode flags.
    val parentalPinHash: String? = null,
    val onboardingSeen: Boolean = false,           // first-run tour completed
    val adultRevealed: Boolean = false,            // hidden Adult category shown
    val kidsMode: Boolean = false,                 // restricted (kids profile)
    val kidsAllowedLiveCategories: Set<String> = emptySet(),
    val kidsAllowedMovieCategories: Set<String> = emptySet(),
    val kidsAllowedSeriesCategories: Set<String> = emptySet(),
    // Per-kind home-screen categories: category ids shown as their own shelves.
    val homeCategoriesLive: Set<String> = emptySet(),
    val homeCategoriesMovie: Set<String> = emptySet(),
    val homeCategoriesSeries: Set<String> = emptySet(),
    // Downloads (VOD) manager. downloads holds titles available offline;
    // downloadQueueMode makes a second download wait for the current one.
    val downloads: List<DownloadedItem> = emptyList(),
    val downloadQueueMode: Boolean = true,
    // App-wide theming + scale.
    val themeId: String = "MidnightLime",
    val uiScale: Float = 0.9f,
    // UI language code.
    val language: String = "en",
    // Entered Access-Code PIN for a direct (no-login) upstream.
    val enteredAccessPin: String? = null,
    // Last server-verified access PIN for this account.
    val cachedAccessPin: String? = null,
    // Resume position per title.
    val watchProgress: List<WatchProgress> = emptyList(),
    // VOD titles already watched, so a movie card can show "Seen".
    val watchedMovieUrls: List<String> = emptyList(),
    // Series the user actually opened/played an episode of.
    val watchedSeriesIds: List<Int> = emptyList(),
    // Search history.
    val searchHistory: List<String> = emptyList(),
    // Live-TV video aspect/resize mode, e.g. "FIT".
    val resizeMode: String = "FIT",
    // Per-series intro-skip offset in seconds (key = series id).
    val introSkips: Map<Int, Long> = emptyMap(),
    // Global "skip intro" button length in seconds (0 = off).
    val introSkipSeconds: Int = 0,
    // Per-install device id.
    val deviceId: String? = null,
    // Old device id pending migration onto the current deviceId.
    val pendingDeviceIdMigration: String? = null,
    // Code this device uploads new accounts to.
    val uploadCode: String? = null,
    // License gate (see LicenseStatus). licenseMessage is the panel's custom text;
    // licenseDaysLeft drives the expiry warning.
    val licenseKey: String? = null,
    val licenseStatus: String? = null,
    val licenseMessage: String? = null,
    val licenseReason: String? = null,
    val licenseDaysLeft: Int? = null,
    val licenseCheckedAt: Long? = null, // epoch ms of last server verification
    // License-panel branding cache: reseller name + logo letter + accent color.
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    val brandAccent: String? = null,
    // User's saved accent override (null = use the brand accent).
    val userAccent: String? = null,
    // User's launcher-icon override (null = not set).
    val appIconKey: String? = null,
    // Per-source content filters (key = source id). See ContentFilter.
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    // Per-source snapshot of category ids seen in the source.
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    // Last channel watched Live (by streamId) plus its name / number / logo /
    // source / category, so a relaunch can show and resume it.
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    val lastLiveNum: Int = 0,
    val lastLiveLogo: String? = null,
    val lastLiveSource: String? = null,
    val lastLiveCategoryId: String? = null,
    // "Auto-open last-viewed channel on cold launch" setting.
    val autoOpenLastChannel: Boolean = false,
    // "Start on Live TV" setting — open the channel grid on cold launch.
    val startOnLiveTv: Boolean = false,
    // Home-screen look, e.g. "modern".
    val homeStyle: String = "modern",
    val homeStyleAsked: Boolean = false,
    // Hidden Home sections: row keys the user removed.
    val hiddenHomeSections: List<String> = emptyList(),
    // Last device playlist opened (id + name + PIN if locked).
    val lastDevicePlaylistId: String? = null,
    val lastDevicePlaylistName: String = "",
    val lastDevicePlaylistPin: String? = null,
    // Last M3U playlist opened (url + name).
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",
    // Follow lists (Followed screen).
    val follows: Map<String, Map<String, String>> = emptyMap(),      // key → fields
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    val followInbox: List<FollowAlert> = emptyList(),
    // Which type slots have already been auto-seeded from favourites
    // (type → source ids).
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    // "Auto-follow favourites" setting.
    val autoFollowFavorites: Boolean = true,
    // Most recent broadcast notice id the user has already acknowledged.
    val lastBroadcastId: Long? = null,
    // Master in-app notifications on/off.
    val notificationsEnabled: Boolean = true,
    // Consent for account-scoped cloud sync. null = not decided yet,
    // false = declined.
    val accountSyncConsent: Boolean? = null,
    // User-entered contact email saved in Settings. null = unset.
    val contactEmail: String? = null,

    // ── In-app notices ───────────────────────────────────────────────────────
    // Welcome notice marker; null = not yet queued.
    val whatsNewNotifiedAt: Long? = null,
    // Keywords the user follows for programme reminders.
    val reminderKeywords: List<String> = emptyList(),
    // Minutes before a programme's start until a scheduled reminder fires.
    val reminderLeadMinutes: Int = 10,
    // User-set reminders. See ScheduledReminder.
    val scheduledReminders: List<ScheduledReminder> = emptyList(),
    val notices: List<AppNotice> = emptyList(),
    // The version we last showed an update notice for ("" = never).
    val updateNoticeVersion: String = "",
    // Cross-app "Latest news" cursor; null = never stamped.
    val crossAppNoticeAt: Long? = null,
    // Notice cursors for the other-devices and both-apps inboxes; null = never stamped.
    val otherDevicesNoticeAt: Long? = null,
    val bothAppsNoticeAt: Long? = null,
)
