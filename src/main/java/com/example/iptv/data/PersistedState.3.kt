package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Persisted app settings and account data.
 */
@Serializable
data class PersistedState(
    val savedCredentials: SavedCredentials? = null,
    /** Favorite stream ids per content type. */
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    /** When each favorite was last changed, keyed by stream id. */
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    /** Per-source state map (watch progress, watched movies, search
     *  history, favorites). */
    val bySource: Map<String, SourceState> = emptyMap(),
    /** User pref: whether the saved playlist credentials are kept. */
    val rememberMe: Boolean = true,
    /** Multi-account profiles. Each profile is a SavedCredentials snapshot. */
    val profiles: List<SavedCredentials> = emptyList(),
    /** The username of the currently active profile (null = no active). */
    val activeProfileUsername: String? = null,
    /** Hash of the parental PIN; null when none is set. */
    val parentalPinHash: String? = null,
    /** First-launch onboarding: true once the setup wizard has been seen. */
    val onboardingSeen: Boolean = false,
    /** Whether hidden adult categories are currently revealed. */
    val adultRevealed: Boolean = false,
    /** Kids mode and its per-type category allowlists. */
    val kidsMode: Boolean = false,
    val kidsAllowedLiveCategories: Set<String> = emptySet(),
    val kidsAllowedMovieCategories: Set<String> = emptySet(),
    val kidsAllowedSeriesCategories: Set<String> = emptySet(),
    /** Categories shown on Home per stream type. */
    val homeCategoriesLive: Set<String> = emptySet(),
    val homeCategoriesMovie: Set<String> = emptySet(),
    val homeCategoriesSeries: Set<String> = emptySet(),
    /** Locally downloaded movies and series episodes. */
    val downloads: List<DownloadedItem> = emptyList(),
    /** Download behaviour: true = one download at a time (queue). */
    val downloadQueueMode: Boolean = true,
    /** Selected theme id. */
    val themeId: String = "MidnightLime",
    /** UI scale factor. */
    val uiScale: Float = 0.9f,
    /** UI language code. */
    val language: String = "en",
    /** The app-access PIN entered by the user. */
    val enteredAccessPin: String? = null,
    /** Last verified app-access PIN, cached. */
    val cachedAccessPin: String? = null,
    val watchProgress: List<WatchProgress> = emptyList(),
    val watchedMovieUrls: List<String> = emptyList(),
    val watchedSeriesIds: List<Int> = emptyList(),
    /** Recent search queries. */
    val searchHistory: List<String> = emptyList(),
    /** The remembered video resize mode. */
    val resizeMode: String = "FIT",
    /** Intro skip points keyed by id. */
    val introSkips: Map<Int, Long> = emptyMap(),
    val introSkipSeconds: Int = 0,
    val deviceId: String? = null,
    val pendingDeviceIdMigration: String? = null,
    val uploadCode: String? = null,
    /** Licence key and the result of its last check. */
    val licenseKey: String? = null,
    val licenseStatus: String? = null,
    val licenseMessage: String? = null,
    val licenseReason: String? = null,
    val licenseDaysLeft: Int? = null,
    val licenseCheckedAt: Long? = null,
    /** White-label brand mark; null = the default mark. */
    val brandName: String? = null,
    val brandLogoLetter: String? = null,
    /** Optional accent colour for the brand mark. */
    val brandAccent: String? = null,
    /** The user's own accent colour override. */
    val userAccent: String? = null,
    /** Launcher-icon theme key; null = default icon. */
    val appIconKey: String? = null,
    /** Content filters keyed by content type. Absent key = no filter. */
    val contentFilters: Map<String, ContentFilter> = emptyMap(),
    /** Per-source category snapshots used by the content filter. */
    val contentSeedSnapshots: Map<String, List<String>> = emptyMap(),
    /** Last-watched live channel. */
    val lastLiveStreamId: Int? = null,
    val lastLiveName: String = "",
    val lastLiveNum: Int = 0,
    val lastLiveLogo: String? = null,
    /** Source and category of the last-watched channel. */
    val lastLiveSource: String? = null,
    val lastLiveCategoryId: String? = null,
    /** Reopen the last channel on launch. */
    val autoOpenLastChannel: Boolean = false,
    /** Start the app on the Live TV screen. */
    val startOnLiveTv: Boolean = false,
    /** Home layout style, e.g. "modern". */
    val homeStyle: String = "modern",
    /** Whether the user has been asked to pick a home style. */
    val homeStyleAsked: Boolean = false,
    /** Ids of hidden home sections. */
    val hiddenHomeSections: List<String> = emptyList(),
    // ── Last picked playlist on this device ──────────────────────────────
    val lastDevicePlaylistId: String? = null,
    val lastDevicePlaylistName: String = "",
    /** Optional unlock PIN for the last playlist; null = no PIN. */
    val lastDevicePlaylistPin: String? = null,
    /** Last opened M3U playlist. */
    val lastM3uUrl: String? = null,
    val lastM3uName: String = "",
    // ── Follows + Inbox ──────────────────────────────────────────────────
    /** Followed items per kind: kind -> (key -> title). */
    val follows: Map<String, Map<String, String>> = emptyMap(),
    /** Last snapshots of followed items. */
    val followSnapshots: Map<String, FollowSnapshot> = emptyMap(),
    /** The follow inbox alerts. */
    val followInbox: List<FollowAlert> = emptyList(),
    /** Keys already auto-followed, per kind. */
    val autoFollowSeeded: Map<String, Set<String>> = emptyMap(),
    /** Also follow a title when it is favorited. */
    val autoFollowFavorites: Boolean = true,
    /** Id of the last broadcast received. */
    val lastBroadcastId: Long? = null,
    /** Global notification switch. */
    val notificationsEnabled: Boolean = true,
    /** Account sync consent: null = never asked; true/false = the user's answer. */
    val accountSyncConsent: Boolean? = null,
    /** Optional account contact email. */
    val contactEmail: String? = null,
    /** Time of the newest "What's New" notification already shown;
     *  null = never notified. */
    val whatsNewNotifiedAt: Long? = null,
    // ── Reminders ────────────────────────────────────────────────────────
    /** Reminder keywords matched against program titles. */
    val reminderKeywords: List<String> = emptyList(),
    /** Fire each reminder this many minutes before the show starts. */
    val reminderLeadMinutes: Int = 10,
    val reminderTags: List<String> = emptyList(),
    val reminderSnoozes: List<String> = emptyList(),
    val reminderNote: String = "",
    val reminderAckAt: Long? = null,
    val reminderSentAt: Long? = null,
    val reminderDismissedAt: Long? = null,
)
