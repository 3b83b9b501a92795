package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.iptv.data.CacheStore
import com.example.iptv.data.ContentFilter
import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.ListCache
import com.example.iptv.data.M3uClient
import com.example.iptv.data.PersistenceStore
import com.example.iptv.data.SavedCredentials
import com.example.iptv.data.SourceState
import com.example.iptv.data.learnStreamKeys
import com.example.iptv.data.resolveDeviceIdentity
import com.example.iptv.data.secureReadUploadCode
import com.example.iptv.data.secureSeedDeviceId
import com.example.iptv.data.sharedDownloads
import com.example.iptv.domain.Channel
import com.example.iptv.i18n.Language
import com.example.iptv.player.ResizeMode
import com.example.iptv.theme.AppThemes
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppState(
    private val scope: CoroutineScope,
    private val store: PersistenceStore,
) {
    /**
     * Every launch starts on the login screen.
     */
    private var screen by mutableStateOf<Screen>(Screen.Login)
        private set

    /** When true, Browse opens the "all" view. */
    private var browseOpenAll by mutableStateOf(false)
        private set
    /** Category to open directly on the category-list screen. */
    private var browseOpenCategory by mutableStateOf<String?>(null)
        private set

    private var loginState by mutableStateOf<LoginState>(LoginState.Idle)
        private set
    private var rememberMe by mutableStateOf(true)
        private set
    private var savedCredentials by mutableStateOf<SavedCredentials?>(null)
        private set
    private var profiles by mutableStateOf<List<SavedCredentials>>(emptyList())
        private set
    private var activeProfileUsername by mutableStateOf<String?>(null)
        private set
    var repository by mutableStateOf<StreamRepository?>(null)
        private set

    // Cache of the last loaded catalogue lists.
    private val listCache = ListCache(CacheStore())

    private var userInfo by mutableStateOf<LoginUserInfo?>(null)
        private set
    private var profileName by mutableStateOf("")
        private set
    private var clock by mutableStateOf("")
        private set
    private var dateLabel by mutableStateOf("")
        private set
    private var lastRefreshLabel by mutableStateOf("")
        private set
    private var isRefreshing by mutableStateOf(false)
        private set
    private var offline by mutableStateOf(false)
        private set
    private var dataUpdatedAt by mutableStateOf<Long?>(null)
        private set
    private var urlHidden by mutableStateOf(false)
        private set

    var selectedChannel by mutableStateOf<Channel?>(null)
        private set
    /**
     * There are always four multi-view slots. An empty slot holds null instead of being removed,
     * so slot indices stay fixed.
     */
    val multiViewChannels: SnapshotStateList<Channel?> = mutableStateListOf<Channel?>(null, null, null, null)
    /**
     * Index of the multi-view slot whose audio plays. It starts at the first slot.
     */
    var multiViewAudioSlot by mutableStateOf(0)
        private set
    private var favoriteChannelIds by mutableStateOf(emptySet<Int>())
        private set
    private var favoriteMovieIds by mutableStateOf(emptySet<Int>())
        private set
    private var favoriteSeriesIds by mutableStateOf(emptySet<Int>())
        private set

    // Per-id timestamps of favorite changes.
    private var favChannelChangedAt: Map<Int, Long> = emptyMap()
    private var favMovieChangedAt: Map<Int, Long> = emptyMap()
    private var favSeriesChangedAt: Map<Int, Long> = emptyMap()

    /**
     * Keyed by string with a Long value per entry.
     */
    private var removedProgress: Map<String, Long> = emptyMap()

    // Favorite titles by id.
    private var favChannelNames: Map<Int, String> = emptyMap()
    private var favMovieNames: Map<Int, String> = emptyMap()
    private var favSeriesNames: Map<Int, String> = emptyMap()

    /** The share code last applied in-app. */
    var lastAppliedShareCode: String = ""

    // Per-source state, keyed by source.
    private var allSourceState: Map<String, SourceState> = emptyMap()
    // Favorites from the flat persisted sets, kept when no per-source state exists yet.
    private var legacyFavorites: SourceState? = null

    private var follows by mutableStateOf(emptyMap<String, Map<String, String>>())
        private set
    /**
     * Holds the follows of all sources. The observable follows map is separate.
     */
    private var allFollows = emptyMap<String, Map<String, String>>()

    private var followSnapshots: Map<String, FollowSnapshot> = emptyMap()

    private var autoFollowSeeded: Map<String, Set<String>> = emptyMap()

    private var autoFollowFavorites by mutableStateOf(true)
        private set

    private var notificationsEnabled by mutableStateOf(true)
        private set

    private var followInbox by mutableStateOf<List<FollowChange>>(emptyList())
    /** Id of the last broadcast surfaced as a notice. */
    private var lastBroadcastId: Long? = null
    private var notices by mutableStateOf<List<Notice>>(emptyList())
    private var updateNoticeVersion: String = ""
    private var crossAppNoticeAt: Long? = null
    private var otherDevicesNoticeAt: Long? = null
    private var bothAppsNoticeAt: Long? = null
    /** Optional contact e-mail of the user. */
    private var contactEmail by mutableStateOf<String?>(null)
        private set
    private var whatsNewNotifiedAt: Long? = null

    // Reminders: keyword watch list and lead time before airing (minutes).
    private var reminderKeywords by mutableStateOf(emptyList<String>())
        private set
    private var reminderLeadMinutes by mutableStateOf(10)
        private set

    private var scheduledReminders by mutableStateOf<List<ScheduledReminder>>(emptyList())
        private set
    // true while Reminders is scanning the EPG
    private var remindersScanning by mutableStateOf(false)
        private set
    // scan finished but the guide was empty
    private var remindersNoGuide by mutableStateOf(false)
        private set

    private var continueWatching by mutableStateOf<List<WatchProgress>>(emptyList())
        private set

    private var watchedMovieUrls by mutableStateOf(emptySet<String>())
        private set
    private var watchedSeriesIds by mutableStateOf(emptySet<Int>())
        private set

    // The last live channel played.
    private var lastLiveStreamId by mutableStateOf<Int?>(null)
        private set
    private var lastLiveName by mutableStateOf("")
        private set
    private var lastLiveNum by mutableStateOf(0)
        private set
    private var lastLiveLogo by mutableStateOf<String?>(null)
        private set
    private var lastLiveSource by mutableStateOf<String?>(null)
        private set
    /** The category the last live channel was picked from. */
    private var lastLiveCategoryId by mutableStateOf<String?>(null)
        private set
    /** The live channel played before the current one. */
    private var previousLiveStreamId by mutableStateOf<Int?>(null)
        private set
    private var lastChosenLiveId: Int? = null
    private var lastChosenLiveSource: String? = null

    private var guideBackToHome by mutableStateOf(false)
        private set
    private var autoOpenLastChannel by mutableStateOf(false)
        private set
    private var startOnLiveTv by mutableStateOf(false)
        private set
    private var homeStyle by mutableStateOf(HomeStyle.Modern)
        private set
    private var homeStyleAsked by mutableStateOf(false)
        private set
    private var hiddenHomeSections by mutableStateOf<Set<String>>(emptySet())
        private set
    /** The last device playlist the user browsed, if any. */
    private var lastDevicePlaylistId by mutableStateOf<String?>(null)
        private set
    private var lastDevicePlaylistName by mutableStateOf("")
        private set
    /** PIN of [lastDevicePlaylistId], or null when none is needed. */
    private var lastDevicePlaylistPin by mutableStateOf<String?>(null)
        private set
    /** The last M3U playlist the user browsed, if any. */
    private var lastM3uUrl by mutableStateOf<String?>(null)
        private set
    private var lastM3uName by mutableStateOf("")
        private set
    private var lastLivePlayUrl by mutableStateOf<String?>(null)
        private set

    private var introSkips by mutableStateOf<Map<String, IntroSkip>>(emptyMap())
        private set
    private var introSkipSeconds by mutableStateOf(0)
        private set
    private var preferredResizeMode by mutableStateOf(com.example.iptv.player.ResizeMode.FIT)
        private set
    private var downloadQueueMode by mutableStateOf(true)
        private set
    /** Offline downloads, with stream keys learned from watch progress and watched movie URLs. */
    private var offlineDownloads by mutableStateOf(emptyList<String>())
        private set

    private var enteredAccessPin: String? = null
    /** The access PIN cached locally. */
    private var cachedAccessPin: String? = null

    private var parentalPinHash by mutableStateOf<String?>(null)
        private set
    private var adultRevealed by mutableStateOf(false)
        private set

    // --- Kids mode + content filtering ---
    private var kidsMode by mutableStateOf(false)
        private set
    // The category ids allowed in kids mode, per kind.
    private var kidsAllowedLiveCategories by mutableStateOf(emptySet<String>())
        private set
    private var kidsAllowedMovieCategories by mutableStateOf(emptySet<String>())
        private set
    private var kidsAllowedSeriesCategories by mutableStateOf(emptySet<String>())
        private set

    /** Category ids shown as Home rows, per kind. */
    private var homeCategoriesLive by mutableStateOf(emptySet<String>())
        private set
    private var homeCategoriesMovie by mutableStateOf(emptySet<String>())
        private set
    private var homeCategoriesSeries by mutableStateOf(emptySet<String>())
        private set

    private var kidsUnlocked by mutableStateOf(false)
        private set

    /** First-entry onboarding has been completed. */
    private var onboardingSeen by mutableStateOf(false)
        private set

    /** UI scale multiplier. Defaults to 0.9. */
    private var uiScale by mutableStateOf(0.9f)
        private set

    /** UI language. EN by default. */
    private var language by mutableStateOf(com.example.iptv.i18n.Language.EN)
        private set

    private var showOnboarding by mutableStateOf(false)
        private set

    private var contentFilter by mutableStateOf(ContentFilter())
        private set

    /**
     * Holds a content filter per key. contentFilter is the one currently observed.
     */
    private var contentFilters = emptyMap<String, ContentFilter>()
    private var seededSnapshots: Map<String, String> = emptyMap()
    /**
     * filterVersion and refreshToken are counters that start at zero. Only this class can change
     * them.
     */
    var filterVersion by mutableStateOf(0)
        private set
    var refreshToken by mutableStateOf(0)
        private set

    var searchQuery by mutableStateOf("")
        private set

    /** One-shot request to open Search with the keyboard focused. */
    var pendingSearchFocus by mutableStateOf(false)
        private set

    private var searchHistory by mutableStateOf<List<SearchHistoryEntry>>(emptyList())
        private set

    private var miniPlayer by mutableStateOf<MiniStream?>(null)

    // Back handler registered by the current screen.
    private var screenBackHandler by mutableStateOf<(() -> Unit)?>(null)

    private var accessChecked by mutableStateOf(false)
        private set
    private var accessGranted by mutableStateOf(false)
        private set

    private var accessPinRequired by mutableStateOf(false)
        private set
    private var accessGateEnabled by mutableStateOf(false)
        private set

    // --- Remote control ---
    private var allowedUsers: List<String> = emptyList()

    /**
     * Like allowedUsers, this starts empty and is not loaded from persisted state at construction.
     */
    private var remoteServers: List<String> = emptyList()

    // --- License validation ---
    private var licenseChecked by mutableStateOf(false)
        private set
    private var licenseStatus by mutableStateOf<String?>(null)
        private set
    private var licenseMessage by mutableStateOf<String?>(null)
        private set
    private var licenseReason by mutableStateOf<String?>(null)
        private set
    private var licenseUnverified by mutableStateOf(false)
        private set
    private var trialDaysLeft by mutableStateOf(0)
        private set
    private var licenseActivationRequired by mutableStateOf(false)
        private set
    private var showActivation by mutableStateOf(false)
        private set
    private var licenseKey by mutableStateOf<String?>(null)
        private set

    /** Epoch-ms of the last license check. 0 = never. */
    private var licenseCheckedAt: Long = 0L

    private var updateRequired by mutableStateOf(false)
        private set
    private var updateUrl by mutableStateOf("")
        private set
    private var requiredVersion by mutableStateOf("")
        private set

    var brandId by mutableStateOf("")
        private set
    private var brandName by mutableStateOf<String?>(null)
        private set
    private var brandLogoLetter by mutableStateOf<String?>(null)
        private set
    private var brandAccent by mutableStateOf<String?>(null)
        private set
    private var userAccent by mutableStateOf<String?>(null)
        private set
    /** Stable device identifier. */
    var deviceId: String = ""
        private set

    /** The previous device id pending an identity migration. */
    var pendingDeviceIdMigration: String? = null
        private set

    /**
     * Holds the coroutine started for a pending device id migration, or null when none was
     * started.
     */
    private var deviceIdMigrationJob: Job? = null

    /** Per-device upload code. */
    var uploadCode: String = ""
        private set
    var uploadCodeVerified by mutableStateOf(false)
        private set

    private var appIconHook by mutableStateOf<((String) -> Unit)?>(null)
    private var appIconCurrent by mutableStateOf("lime")
        private set
    private var copyToDeviceStatus by mutableStateOf<String?>(null)
        private set
    private var copyToDeviceLoading by mutableStateOf(false)
        private set
    private var demoMode by mutableStateOf(false)
        private set
    private var accountSyncConsent by mutableStateOf<Boolean?>(null)
        private set
    private var accountSyncPromptSnoozed by mutableStateOf(false)
        private set
    private var accountSyncPromptRequested by mutableStateOf(false)
        private set

    init {
        // Persisted state is loaded once, here. Every field below starts from that snapshot.
        val persisted = store.load()
        favoriteChannelIds = persisted.favoriteChannelIds
        favoriteMovieIds = persisted.favoriteMovieIds
        favoriteSeriesIds = persisted.favoriteSeriesIds
        favChannelChangedAt = persisted.favChannelChangedAt
        favMovieChangedAt = persisted.favMovieChangedAt
        favSeriesChangedAt = persisted.favSeriesChangedAt
        allSourceState = persisted.bySource
        // An empty per-source map means nothing has been split by source yet, so the flat
        // persisted sets are the only record of favorites.
        if (persisted.bySource.isEmpty()) {
            // No per-source state yet: keep the flat favorites and progress, unless they are all empty.
            val legacy = SourceState(
                persisted.favoriteChannelIds,
                persisted.favoriteMovieIds,
                persisted.favoriteSeriesIds,
                persisted.favChannelChangedAt,
                persisted.favMovieChangedAt,
                persisted.favSeriesChangedAt,
                watchProgress = persisted.watchProgress,
            )
            // The flat favorites and progress are kept only when at least one of them differs from
            // an empty SourceState, so a fresh install leaves legacyFavorites null.
            if (legacy != SourceState()) {
                legacyFavorites = legacy
            }
        }
        // Follows are loaded into allFollows only. The observable follows map stays empty here.
        allFollows = persisted.follows
        followSnapshots = persisted.followSnapshots
        followInbox = persisted.followInbox
        autoFollowSeeded = persisted.autoFollowSeeded
        autoFollowFavorites = persisted.autoFollowFavorites
        lastBroadcastId = persisted.lastBroadcastId
        notices = persisted.notices
        updateNoticeVersion = persisted.updateNoticeVersion
        crossAppNoticeAt = persisted.crossAppNoticeAt
        otherDevicesNoticeAt = persisted.otherDevicesNoticeAt
        bothAppsNoticeAt = persisted.bothAppsNoticeAt
        notificationsEnabled = persisted.notificationsEnabled
        downloadQueueMode = persisted.downloadQueueMode
        // Queue mode is pushed to downloads at startup as well as kept here, so both start from
        // the persisted value.
        downloads.queueDownloads = persisted.downloadQueueMode
        contactEmail = persisted.contactEmail
        whatsNewNotifiedAt = persisted.whatsNewNotifiedAt
        reminderKeywords = persisted.reminderKeywords
        reminderLeadMinutes = persisted.reminderLeadMinutes
        scheduledReminders = persisted.scheduledReminders
        continueWatching = persisted.watchProgress
        // Converting to sets drops duplicate URLs and ids from the persisted lists.
        watchedMovieUrls = persisted.watchedMovieUrls.toSet()
        watchedSeriesIds = persisted.watchedSeriesIds.toSet()
        lastLiveStreamId = persisted.lastLiveStreamId
        lastLiveName = persisted.lastLiveName
        lastLiveNum = persisted.lastLiveNum
        lastLiveLogo = persisted.lastLiveLogo
        lastLiveSource = persisted.lastLiveSource
        lastLiveCategoryId = persisted.lastLiveCategoryId
        // The last chosen live channel starts out equal to the persisted last live channel and
        // source.
        lastChosenLiveId = persisted.lastLiveStreamId
        lastChosenLiveSource = persisted.lastLiveSource
        autoOpenLastChannel = persisted.autoOpenLastChannel
        // Auto-opening the last channel takes precedence over starting on Live TV.
        startOnLiveTv = persisted.startOnLiveTv && !persisted.autoOpenLastChannel
        homeStyle = HomeStyle.fromKey(persisted.homeStyle)
        homeStyleAsked = persisted.homeStyleAsked
        hiddenHomeSections = persisted.hiddenHomeSections.toSet()
        lastDevicePlaylistId = persisted.lastDevicePlaylistId
        lastDevicePlaylistName = persisted.lastDevicePlaylistName
        lastDevicePlaylistPin = persisted.lastDevicePlaylistPin
        lastM3uUrl = persisted.lastM3uUrl
        lastM3uName = persisted.lastM3uName
        introSkips = persisted.introSkips
        introSkipSeconds = persisted.introSkipSeconds
        // ResizeMode.valueOf throws on a name that is not an enum constant, so an unknown or empty
        // stored name falls back to FIT.
        preferredResizeMode = runCatching { ResizeMode.valueOf(persisted.resizeMode) }.getOrDefault(ResizeMode.FIT)
        searchHistory = persisted.searchHistory
        // Stream keys are learned from every known progress URL: the top-level watch progress, the
        // progress of each source, and the watched movie URLs. Three progress entries plus two
        // watched movies give five candidate URLs for learnStreamKeys.
        offlineDownloads = learnStreamKeys(
            persisted.downloads,
            (persisted.watchProgress.asSequence() + persisted.bySource.values.asSequence().flatMap { it.watchProgress })
                .map { it.url } + persisted.watchedMovieUrls.asSequence(),
        )
        // Both access PIN values come straight from persisted state without being checked here.
        enteredAccessPin = persisted.enteredAccessPin
        cachedAccessPin = persisted.cachedAccessPin
        // The theme is selected globally by its stored name rather than kept in a field of this
        // class.
        AppThemes.selectByName(persisted.themeId)
        rememberMe = persisted.rememberMe
        parentalPinHash = persisted.parentalPinHash
        adultRevealed = persisted.adultRevealed
        // Kids mode needs a parental PIN.
        kidsMode = persisted.kidsMode && persisted.parentalPinHash != null
        kidsAllowedLiveCategories = persisted.kidsAllowedLiveCategories
        kidsAllowedMovieCategories = persisted.kidsAllowedMovieCategories
        kidsAllowedSeriesCategories = persisted.kidsAllowedSeriesCategories
        homeCategoriesLive = persisted.homeCategoriesLive
        homeCategoriesMovie = persisted.homeCategoriesMovie
        homeCategoriesSeries = persisted.homeCategoriesSeries
        onboardingSeen = persisted.onboardingSeen
        accountSyncConsent = persisted.accountSyncConsent
        // The stored scale goes through snapUiScale rather than being used as-is.
        uiScale = snapUiScale(persisted.uiScale)
        language = Language.fromCode(persisted.language)
        contentFilters = persisted.contentFilters
        // Seeded snapshots are restored together with the filters they belong to.
        seededSnapshots = persisted.contentSeedSnapshots

        // Single saved credentials become the first profile unless a profile with that username exists.
        val legacy = persisted.savedCredentials
        // Profiles are merged from the saved list and the single saved credentials. With profiles
        // [b, c] and saved credentials a, the list becomes [a, b, c]. With saved credentials b, it
        // stays [b, c] and no duplicate is added.
        val list = persisted.profiles.toMutableList()
        if (legacy != null && list.none { it.username == legacy.username }) {
            list.add(0, legacy)
        }
        profiles = list
        // Without a stored active username, the single saved credentials pick the active profile.
        // When both are null, activeProfileUsername stays null.
        activeProfileUsername = persisted.activeProfileUsername ?: legacy?.username
        // If no profile matches the active username, the first profile is used. An empty list
        // leaves savedCredentials null.
        savedCredentials = profiles.firstOrNull { it.username == activeProfileUsername } ?: profiles.firstOrNull()

        // The device id must be resolved before it is seeded into secure storage and before the
        // upload code is read, since both steps rely on the current id.
        val identity = resolveDeviceIdentity(persisted.deviceId)
        deviceId = identity.id
        secureSeedDeviceId(deviceId)
        // The securely stored upload code wins over the persisted one. If neither exists, the
        // result is an empty string.
        uploadCode = secureReadUploadCode() ?: persisted.uploadCode ?: ""
        licenseKey = persisted.licenseKey
        licenseStatus = persisted.licenseStatus
        licenseMessage = persisted.licenseMessage
        licenseReason = persisted.licenseReason
        // A missing day count is read as zero days left.
        trialDaysLeft = persisted.licenseDaysLeft ?: 0
        licenseCheckedAt = persisted.licenseCheckedAt
        brandName = persisted.brandName
        brandLogoLetter = persisted.brandLogoLetter
        brandAccent = persisted.brandAccent
        userAccent = persisted.userAccent
        // When no icon key is stored, "lime" is used, the same value the field starts with.
        appIconCurrent = persisted.appIconKey ?: "lime"
        // This runs after both brand and user accents are loaded, so applyBrandAccent sees the
        // persisted values.
        applyBrandAccent()
        // Finished and saved downloads both trigger a full persist, so download state survives
        // restarts.
        sharedDownloads.onComplete = { _, _, _ -> persist() }
        sharedDownloads.saved = { _ -> persist() }

        // A migration pending from an earlier run is resumed unless it points at the current id.
        pendingDeviceIdMigration = identity.migrateFrom
            ?: persisted.pendingDeviceIdMigration?.takeIf { it.isNotBlank() && it != deviceId }
        // The migration runs in a coroutine on the given scope, so construction does not wait for
        // it. The job is kept in deviceIdMigrationJob.
        pendingDeviceIdMigration?.let { old ->
            deviceIdMigrationJob = scope.launch {
                migrateDeviceId(old, deviceId)
            }
        }
        // A write happens only when the resolved id differs from the stored one. That stores a
        // newly created or changed id at once instead of waiting for the next user action.
        if (persisted.deviceId != deviceId) {
            persist()
        }
        // This runs last, after uploadCode has been read from secure or persisted storage.
        ensureUploadCode()
    }

    private val demoHost = "demo.tvservice.example"
    /**
     * M3U work runs on the Default dispatcher, off the main thread.
     */
    private val m3uDispatcher: CoroutineDispatcher = Dispatchers.Default
    /**
     * A factory is used so that each use can get a new M3uClient.
     */
    private val m3uClientFactory: () -> M3uClient = { M3uClient() }
    var devicePlaylists by mutableStateOf<List<DevicePlaylist>>(emptyList())
        private set
    var playlistsLoading by mutableStateOf(false)
        private set
    var uploadCodeRotating by mutableStateOf(false)
        private set
    var uploadCodeRotateMessage by mutableStateOf<String?>(null)
        private set
    private val WHATS_NEW_ITEM_NOTIFICATIONS = 5
}
