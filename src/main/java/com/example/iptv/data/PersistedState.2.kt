package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode saved data that lacks newer
 * fields; a property added without a default becomes required, and older saved data would then
 * fail to decode. Renaming a property changes its serialized key, so its stored value would be
 * lost, and changing a type can make existing data unreadable. Null in the optional fields means
 * "not set" or "not decided", which differs from false or empty, so do not replace those nulls
 * with defaults. This is a plain class rather than a data class, so it has no generated copy() or
 * value equality, and a changed state means building a new instance with every field passed along.
 */
@Serializable
class PersistedState(
    /** Saved login of the current account; null when not signed in. */
    val savedCredentials: SavedCredentials? = null,
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    /** id → epoch millis a favourite was last changed. */
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    val bySource: Map<String, SourceState> = emptyMap(),
    val rememberMe: Boolean = false,
    /** All saved accounts, one per profile. */
    val profiles: List<SavedCredentials> = emptyList(),
    /** Username of the currently active profile; null until set. */
    val activeProfileUsername: String? = null,
    /** Hash of the parental PIN; null = no PIN set. */
    val parentalPinHash: String? = null,
    val onboardingSeen: Boolean = false,
    val adultRevealed: Boolean = false,
    val kidsMode: Boolean = false,
    /** Category ids allowed in Kids mode, per content type. */
    val kidsAllowedLiveCategories: Set<String> = emptySet(),
    val kidsAllowedMovieCategories: Set<String> = emptySet(),
    val kidsAllowedSeriesCategories: Set<String> = emptySet(),
    /** Categories the user chose to show on Home, per content type. */
    val homeCategoriesLive: Set<String> = emptySet(),
    val homeCategoriesMovie: Set<String> = emptySet(),
    val homeCategoriesSeries: Set<String> = emptySet(),
    val downloads: List<DownloadedItem> = emptyList(),
    /** Download items one at a time instead of in parallel. */
    val downloadQueueMode: Boolean = true,
    val themeId: String = "netflix",
    /** Global UI size multiplier. 1.0 = normal. */
    val uiScale: Float = 1.0f,
    /** UI language tag, or "system". */
    val language: String = "system",
    val enteredAccessPin: String? = null,
    val cachedAccessPin: String? = null,
    val watchProgress: List<WatchProgress> = emptyList(),
    /** Movies marked as watched, keyed on WatchProgress.url. */
    val watchedMovieUrls: List<String> = emptyList(),
    /** Series marked as watched, keyed on series id. */
    val watchedSeriesIds: List<Int> = emptyList(),
    val searchHistory: List<String> = emptyList(),
    /** Player aspect ratio mode. */
    val resizeMode: String = "fit",
    /** Per-series intro-skip offset in ms. */
    val introSkips: Map<Int, Long> = emptyMap(),
    /** Seconds to jump when tapping the Skip Intro button. */
    val introSkipSeconds: Int = 75,
    /** Device identity used for licensing. */
    val deviceId: String? = null,
    /** Device id still waiting to be migrated; null when none. */
    val pendingDeviceIdMigration: String? = null,
    /** Short share code identifying this device. */
    val uploadCode: String? = null,
    // Licence key entered by the user and the result of the last licence check.
    val licenseKey: String? = null,
    val licenseStatus: String? = null,
    val licenseMessage: String? = null,
    val licenseReason: String? = null,
    val licenseDaysLeft: Int? = null,
    /** Epoch millis of the last licence check. */
    val licenseCheckedAt: Long? = null,
    /** Cached branding. `null` = not fetched yet. */
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    val brandAccent: String? = null,
    /** The user's accent override. `null` = no override. */
    val userAccent: String? = null,
    /** Key of the currently active app icon, or null when unknown. */
    val appIconKey: String? = null,
    /** Per-profile content filters. */
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    /** Per-profile snapshot of seeded category ids. */
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    // ---- Last opened live channel ----
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    val lastLiveNum: Int = 0,
    val lastLiveLogo: String? = null,
    val lastLiveSource: String? = null,
    val lastLiveCategoryId: String? = null,
    /** Reopen the last channel when the app opens. */
    val autoOpenLastChannel: Boolean = true,
    /** Start on the Live TV tab instead of Home. */
    val startOnLiveTv: Boolean = false,
    // ---- Home presentation ----
    val homeStyle: String = "netflix",
    /** True once the home style prompt has been answered. */
    val homeStyleAsked: Boolean = false,
    /** Home-screen section keys the user chose to hide. */
    val hiddenHomeSections: List<String> = emptyList(),
    // ---- Last opened device playlist ----
    val lastDevicePlaylistId: String? = null,
    val lastDevicePlaylistName: String = "",
    val lastDevicePlaylistPin: String? = null,
    // ---- Last opened M3U playlist ----
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",
    /** Per-profile followed items, keyed by item id. */
    val follows: Map<String, Map<String, String>> = emptyMap(),
    /** Last seen state of each followed item. */
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    /** Alerts detected for followed items. */
    val followInbox: List<FollowAlert> = emptyList(),
    /** Per-profile item ids whose follow snapshot has already been seeded. */
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    val autoFollowFavorites: Boolean = false,
    // ---- Broadcast notification feed ----
    val lastBroadcastId: Long? = null,
    val notificationsEnabled: Boolean = false,
    /** Consent to sync account data to the cloud; null = not decided yet. */
    val accountSyncConsent: Boolean? = null,
    /** Support e-mail entered by the user. */
    val contactEmail: String? = null,
    /** Newest update already announced in a notification. */
    val whatsNewNotifiedAt: Long? = null,
    // ---- Reminders ----
    val reminderKeywords: List<String> = emptyList(),
    val reminderLeadMinutes: Int = 10,
    val scheduledReminders: List<ScheduledReminder> = emptyList(),
    // ---- Notices shown in the top-bar bell ----
    val notices: List<AppNotice> = emptyList(),
    /** Update version already announced to the user. */
    val updateNoticeVersion: String = "",
    /** When the cross-app reminder banner was dismissed. Null = never dismissed. */
    val crossAppNoticeAt: Long? = null,
    /** When the "log in on other devices" reminder banner was dismissed (see [crossAppNoticeAt]). */
    val otherDevicesNoticeAt: Long? = null,
    /** When the "do you use both apps?" modal was dismissed (see [crossAppNoticeAt]). */
    val bothAppsNoticeAt: Long? = null,
)
