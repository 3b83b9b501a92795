package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Persisted through kotlinx.serialization, so renaming or retyping a property changes the stored
 * form. Properties with defaults can be absent from older stored data, but the ones without
 * defaults (savedCredentials through uploadCode) must always be present or decoding fails. Any
 * property added later needs a default so existing saves still load. Changing a default alters
 * what every older save is read as, not just fresh installs. Keep the ChangedAt maps keyed by the
 * same ids as their matching favorite sets. The nullable lastLive fields default to an empty
 * string rather than null, so code reading them should treat both null and empty as having no
 * value. The three sets of kids-allowed categories are separate from the three sets of Home
 * categories, and each of the six is one per content type: live, movie and series.
 */
@Serializable
data class PersistedState(
    val savedCredentials: SavedCredentials?,
    val favoriteChannelIds: Set<Int>,
    val favoriteMovieIds: Set<Int>,
    val favoriteSeriesIds: Set<Int>,
    // Time each favorite was last added or removed, keyed by id.
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    val bySource: Map<String, SourceState>,
    val rememberMe: Boolean,
    val profiles: List<SavedCredentials>,
    val activeProfileUsername: String?,
    val parentalPinHash: String?,
    val onboardingSeen: Boolean,
    val adultRevealed: Boolean,
    val kidsMode: Boolean,
    val kidsAllowedLiveCategories: Set<String>,
    val kidsAllowedMovieCategories: Set<String>,
    val kidsAllowedSeriesCategories: Set<String>,
    val homeCategoriesLive: Set<String>,
    val homeCategoriesMovie: Set<String>,
    val homeCategoriesSeries: Set<String>,
    val downloads: List<DownloadedItem>,
    val downloadQueueMode: Boolean,
    val themeId: String,
    val uiScale: Float,
    val language: String,
    val enteredAccessPin: String?,
    val cachedAccessPin: String?,
    val watchProgress: List<WatchProgress>,
    val watchedMovieUrls: List<String>,
    val watchedSeriesIds: List<Int>,
    val searchHistory: List<String>,
    val resizeMode: String,
    // Saved intro skips and the default skip length in seconds.
    val introSkips: Map<Int, Long>,
    val introSkipSeconds: Int,
    val deviceId: String?,
    val pendingDeviceIdMigration: String?,
    val uploadCode: String?,
    // The entered license key and the last known license status.
    val licenseKey: String? = null,
    val licenseStatus: String? = null,
    val licenseMessage: String? = null,
    val licenseReason: String? = null,
    val licenseDaysLeft: Int? = null,
    val licenseCheckedAt: Long? = null,
    // Branding snapshot (name, logo letter, accent).
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    val brandAccent: String? = null,
    val userAccent: String? = null,
    val appIconKey: String? = null,
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    val lastLiveNum: Int = 0,
    val lastLiveLogo: String? = "",
    val lastLiveSource: String? = "",
    val lastLiveCategoryId: String? = "",
    val autoOpenLastChannel: Boolean = false,
    val startOnLiveTv: Boolean = false,
    val homeStyle: String = "DESIGN",
    val homeStyleAsked: Boolean = false,
    // Section keys the user has hidden on Home.
    val hiddenHomeSections: List<String> = emptyList(),
    // Last-selected device playlist (id, name, pin).
    val lastDevicePlaylistId: String? = null,
    val lastDevicePlaylistName: String = "",
    val lastDevicePlaylistPin: String? = null,
    // Last M3U URL and its label.
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",
    val follows: Map<String, Map<String, String>> = emptyMap(),
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    val followInbox: List<FollowAlert> = emptyList(),
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    val autoFollowFavorites: Boolean = true,
    val lastBroadcastId: Long? = null,
    val notificationsEnabled: Boolean = false,
    val accountSyncConsent: Boolean? = null,
    val contactEmail: String? = null,
    val whatsNewNotifiedAt: Long? = null,
    val reminderKeywords: List<String> = emptyList(),
    val reminderLeadMinutes: Int = 30,
    val scheduledReminders: List<ScheduledReminder> = emptyList(),
    val notices: List<AppNotice> = emptyList(),
    val updateNoticeVersion: String = "",
    val crossAppNoticeAt: Long? = null,
    val otherDevicesNoticeAt: Long? = null,
    val bothAppsNoticeAt: Long? = null,
)
