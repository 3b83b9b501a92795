package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so state saved before a field existed still decodes; a field added
 * later needs a default too, or older stored data fails to load. Renaming a property changes its
 * serialized key, and the value stored under the old name is no longer read back. Nullable fields
 * default to null, so null and "never set" cannot be told apart.
 */
@Serializable
data class PersistedState(
    val savedCredentials: SavedCredentials? = null,
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    // Change time per favourite item.
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    val bySource: Map<String, SourceState> = emptyMap(),
    /** ID/PW are persisted only when ON. */
    val rememberMe: Boolean = false,
    /** Xtream profiles held on the same device. The one [activeProfileUsername] points to is active now. */
    val profiles: List<SavedCredentials> = emptyList(),
    /** Username of the currently active profile. */
    val activeProfileUsername: String? = null,
    val parentalPinHash: String? = null,
    val onboardingSeen: Boolean = false,
    /** Unlock state of 19+ content after the parental PIN has been confirmed. */
    val adultRevealed: Boolean = false,
    /**
     * Whether Kids-Mode is on — a child-protection mode guarded by the parental PIN.
     * The allowed categories are kept separately for Live/Movies/Series.
     */
    val kidsMode: Boolean = false,
    val kidsAllowedLiveCategories: Set<String> = emptySet(),
    val kidsAllowedMovieCategories: Set<String> = emptySet(),
    val kidsAllowedSeriesCategories: Set<String> = emptySet(),
    /** Category ids to show on Home (separately for Live/Movies/Series). */
    val homeCategoriesLive: Set<String> = emptySet(),
    val homeCategoriesMovie: Set<String> = emptySet(),
    val homeCategoriesSeries: Set<String> = emptySet(),
    /** My Downloads persistence — restores the list of downloaded items even after an app restart. */
    val downloads: List<DownloadedItem> = emptyList(),
    /** Queue mode — when true, new downloads are queued and not started automatically (manual start). */
    val downloadQueueMode: Boolean = false,
    /** The theme chosen by the user (e.g. "MidnightLime"). */
    val themeId: String = "MidnightLime",
    /** UI scale — 1.0 is standard. */
    val uiScale: Float = 1.0f,
    val language: String = "en",
    /** The access PIN entered by the user and validated. */
    val enteredAccessPin: String? = null,
    /** Cached access PIN. */
    val cachedAccessPin: String? = null,
    /** Watch progress for resuming VOD. */
    val watchProgress: List<WatchProgress> = emptyList(),
    /** History of watched movie URLs. */
    val watchedMovieUrls: List<String> = emptyList(),
    val watchedSeriesIds: List<Int> = emptyList(),
    /** Recent search terms. */
    val searchHistory: List<String> = emptyList(),
    /** Player aspect-ratio mode (e.g. "FIT"). */
    val resizeMode: String = "FIT",
    /** Intro-skip value per series. */
    val introSkips: Map<Int, Long> = emptyMap(),
    /** Default intro-skip length (seconds). */
    val introSkipSeconds: Int = 90,
    /** Device identifier. */
    val deviceId: String? = null,
    /** Previous deviceId awaiting migration. */
    val pendingDeviceIdMigration: String? = null,
    /** Code for logging in to the upload channel. */
    val uploadCode: String? = null,
    /** Server-issued licence key. */
    val licenseKey: String? = null,
    /** Result status of the latest licence check. */
    val licenseStatus: String? = null,
    /** Information message sent by the server. */
    val licenseMessage: String? = null,
    /** Block reason reported by the server. */
    val licenseReason: String? = null,
    /** Days left, as sent by the server at the last check. null means not checked. */
    val licenseDaysLeft: Int? = null,
    /** Time of the last licence check. */
    val licenseCheckedAt: Long? = null,
    /** Brand information reported by the licence server. */
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    val brandAccent: String? = null,
    /** Accent colour picked by the user (#RRGGBB). null means the brand colour is used. */
    val userAccent: String? = null,
    /** App icon skin chosen by the user. null means the default icon. */
    val appIconKey: String? = null,
    /** Content filters per source. */
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    /** Content seed snapshots per source. */
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    /** Last watched live channel. */
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    /** Channel number. */
    val lastLiveNum: Int = 0,
    val lastLiveLogo: String? = null,
    val lastLiveSource: String? = null,
    /** Category id at the time the channel was selected. */
    val lastLiveCategoryId: String? = null,
    /** Whether the last channel plays automatically on entering Live TV. */
    val autoOpenLastChannel: Boolean = false,
    /** Whether to go straight into Live TV when the app starts. */
    val startOnLiveTv: Boolean = true,
    /** Home style (e.g. "modern"). */
    val homeStyle: String = "modern",
    /** Whether the home-style choice question has already been asked. */
    val homeStyleAsked: Boolean = false,
    /** List of section ids to hide on Home. */
    val hiddenHomeSections: List<String> = emptyList(),
    /** Id of the device playlist used last. */
    val lastDevicePlaylistId: String? = null,
    /** Card label of the last device playlist. */
    val lastDevicePlaylistName: String = "",
    /** PIN of the last device playlist. null means no PIN. */
    val lastDevicePlaylistPin: String? = null,
    /** Last M3U URL. */
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",
    /** Follows — metadata per key. */
    val follows: Map<String, Map<String, String>> = emptyMap(),
    /** Latest snapshot per follow target. */
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    /** Follow alert inbox. */
    val followInbox: List<FollowAlert> = emptyList(),
    /** Items added by auto-follow (source -> set of uids). */
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    /** Whether favourite channels are followed automatically. */
    val autoFollowFavorites: Boolean = false,
    /** Id of the last broadcast received. */
    val lastBroadcastId: Long? = null,
    /** User notification toggle. */
    val notificationsEnabled: Boolean = true,
    /** Whether the user consented to account sync. null = not asked. */
    val accountSyncConsent: Boolean? = null,
    /** Contact entered by the user. null = not entered. */
    val contactEmail: String? = null,
    /** When the new-features notice was last given. */
    val whatsNewNotifiedAt: Long? = null,
    /** User keywords for reminders. */
    val reminderKeywords: List<String> = emptyList(),
    /** How long ahead reminder notifications are sent (minutes). */
    val reminderLeadMinutes: Int = 10,
    val reminderTags: List<String> = emptyList(),
    val reminderSnoozes: List<String> = emptyList(),
    val reminderNote: String = "",
    val reminderAckAt: Long? = null,
    val reminderSentAt: Long? = null,
    val reminderDismissedAt: Long? = null,
    /** List of scheduled reminders. */
    val scheduledReminders: List<ScheduledReminder> = emptyList(),
    /** List of app notices. */
    val notices: List<AppNotice> = emptyList(),
    /** Version for which the update notice was last shown. */
    val updateNoticeVersion: String = "",
    /** "Don't show again" time of the cross-install notice banner — when set, the banner is hidden. */
    val crossAppNoticeAt: Long? = null,
    /** "Don't show again" time of the "manage account on other devices" notice banner — when set,
     *  the banner is hidden. */
    val otherDevicesNoticeAt: Long? = null,
    /** "Don't show again" time of the "sign in to both to sync" notice banner — when set, the
     *  banner is hidden. */
    val bothAppsNoticeAt: Long? = null,
)
