package com.example.iptv.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.iptv.currentDateTimeParts
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.AdultContent
import com.example.iptv.data.AdultFilter
import com.example.iptv.data.AppNotice
import com.example.iptv.data.CacheStore
import com.example.iptv.data.CachingRepository
import com.example.iptv.data.ContentFilter
import com.example.iptv.data.DOWNLOAD_SIZE_CHECK_SINCE
import com.example.iptv.data.DevicePlaylist
import com.example.iptv.data.DownloadController
import com.example.iptv.data.DownloadPurgeResult
import com.example.iptv.data.DownloadedItem
import com.example.iptv.data.ExactAlarmCapability
import com.example.iptv.data.FavShareCreated
import com.example.iptv.data.FavShareNames
import com.example.iptv.data.FilteringRepository
import com.example.iptv.data.FollowAlert
import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.IptvRepository
import com.example.iptv.data.KidsFilter
import com.example.iptv.data.LicenseResult
import com.example.iptv.data.ListCache
import com.example.iptv.data.M3uClient
import com.example.iptv.data.M3uErrorKind
import com.example.iptv.data.M3uException
import com.example.iptv.data.M3uRepository
import com.example.iptv.data.NotificationKind
import com.example.iptv.data.NotificationRoute
import com.example.iptv.data.OfflineOnlyRepository
import com.example.iptv.data.PersistedState
import com.example.iptv.data.PersistenceStore
import com.example.iptv.data.ProgressRemoval
import com.example.iptv.data.REMINDER_DEFAULT_LEAD_MINUTES
import com.example.iptv.data.SavedCredentials
import com.example.iptv.data.ScheduledReminder
import com.example.iptv.data.removeDevicePlaylistPublic
import com.example.iptv.data.SourceState
import com.example.iptv.data.StoreBuild
import com.example.iptv.data.SyncData
import com.example.iptv.data.WatchProgress
import com.example.iptv.data.XtreamApi
import com.example.iptv.data.XtreamAuthException
import com.example.iptv.data.XtreamHttpRefusalException
import com.example.iptv.data.XtreamRepository
import com.example.iptv.data.adminNotice
import com.example.iptv.data.armReminderAlarm
import com.example.iptv.data.callLicense
import com.example.iptv.data.cancelReminderAlarm
import com.example.iptv.data.claimUploadCode
import com.example.iptv.data.compareVersions
import com.example.iptv.data.continueWatchingCards
import com.example.iptv.data.crossAppNoticeRoute
import com.example.iptv.data.deleteDownloadFile
import com.example.iptv.data.deriveXmltvUrl
import com.example.iptv.data.downloadFileExists
import com.example.iptv.data.downloadId
import com.example.iptv.data.downloadPathForId
import com.example.iptv.data.downloadStreamKey
import com.example.iptv.data.downloadsAvailable
import com.example.iptv.data.exactAlarmCapability
import com.example.iptv.data.favShareCreate
import com.example.iptv.data.favShareGet
import com.example.iptv.data.favTombstones
import com.example.iptv.data.fetchAccessGate
import com.example.iptv.data.fetchBrandConfig
import com.example.iptv.data.fetchDevicePlaylists
import com.example.iptv.data.fetchFollowSnapshot
import com.example.iptv.data.finishWatchProgress
import com.example.iptv.data.generateUploadCode
import com.example.iptv.data.isNewCategory
import com.example.iptv.data.isUsable
import com.example.iptv.data.latestEpisodeTag
import com.example.iptv.data.learnStreamKeys
import com.example.iptv.data.m3uSourceCanon
import com.example.iptv.data.matchingDownloads
import com.example.iptv.data.normalizeForMatch
import com.example.iptv.data.normalizeM3uUrl
import com.example.iptv.data.noticeIsFresh
import com.example.iptv.data.obsoleteUpdateNoticeIds
import com.example.iptv.data.onDeviceIdMigrated
import com.example.iptv.data.openDevicePlaylist
import com.example.iptv.data.otherDevicesNoticeRoute
import com.example.iptv.data.otherPlatforms
import com.example.iptv.data.parseXtreamGetPhp
import com.example.iptv.data.pruneFavChangedAt
import com.example.iptv.data.purgeAllDownloadFiles
import com.example.iptv.data.refreshReminders
import com.example.iptv.data.registerDevice
import com.example.iptv.data.rekeyDevice
import com.example.iptv.data.removeWatchProgress
import com.example.iptv.data.resolveDeviceIdentity
import com.example.iptv.data.retryTransport
import com.example.iptv.data.rewatchWatchProgress
import com.example.iptv.data.rotateUploadCode
import com.example.iptv.data.secureReadUploadCode
import com.example.iptv.data.secureSeedDeviceId
import com.example.iptv.data.secureWriteUploadCode
import com.example.iptv.data.sharedDownloads
import com.example.iptv.data.shouldAnnounceUpdate
import com.example.iptv.data.shouldClearTrialKeyNotice
import com.example.iptv.data.shouldShowOnce
import com.example.iptv.data.shouldShowTrialKeyNotice
import com.example.iptv.data.showLocalNotification
import com.example.iptv.data.syncPut
import com.example.iptv.data.updateNoticeId
import com.example.iptv.data.updateNoticeRoute
import com.example.iptv.data.validatePin
import com.example.iptv.data.visibleNotices
import com.example.iptv.data.xmltvUrlForXtream
import com.example.iptv.data.xtreamSourceCanon
import com.example.iptv.domain.Category
import com.example.iptv.domain.Channel
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series
import com.example.iptv.domain.UserInfo
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.formatShortDateTime
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.friendlyError
import com.example.iptv.i18n.translate
import com.example.iptv.isDesktopPlatform
import com.example.iptv.isTvPlatform
import com.example.iptv.oneKeyCoversBothApps
import com.example.iptv.player.ResizeMode
import com.example.iptv.player.ScreenMirroring
import com.example.iptv.theme.AppTheme
import com.example.iptv.theme.AppThemes
import com.example.iptv.theme.parseHexColor
import kotlin.math.max
import kotlin.math.round
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val DEFAULT_SERVERS: List<ServerEndpoint> = emptyList()

internal var accessGrantedThisProcess = false

private const val UI_SCALE_MIN = 0.7f
private const val UI_SCALE_MAX = 1.5f
// Round to a step of 0.05.
internal fun snapUiScale(value: Float): Float =
    (round(value.coerceIn(UI_SCALE_MIN, UI_SCALE_MAX) * 20f) / 20f)

private const val PIN_HASH_ITERATIONS = 100_000
private const val PIN_HASH_V2_PREFIX = "v2:"
private fun legacyHashPin(pin: String): String {
    var h = 1469598103934665603uL
    for (c in pin) {
        h = h xor c.code.toULong()
        h *= 1099511628211uL
    }
    return h.toString(16)
}
private fun pinHashV2(pin: String, salt: String): String {
    val seed = salt + "\u0000" + pin
    var h1 = 0xcbf29ce484222325uL
    var h2 = 1469598103934665603uL
    // Changing the iteration count or the mixing steps makes every stored v2 hash stop verifying.
    repeat(PIN_HASH_ITERATIONS) { round ->
        for (c in seed) {
            h1 = (h1 xor c.code.toULong()) * 1099511628211uL
            h2 = (h2 xor (c.code.toULong() + round.toULong())) * 1099511628211uL
        }
        h1 = h1 xor h2
        h2 += round.toULong()
    }
    // Padding gives a fixed 32-hex-character result, so stored strings compare exactly.
    return h1.toString(16).padStart(16, '0') + h2.toString(16).padStart(16, '0')
}
private fun newPinSalt(): String {
    val r = java.security.SecureRandom()
    return r.nextLong().toULong().toString(16).padStart(16, '0') +
        r.nextLong().toULong().toString(16).padStart(16, '0')
}
internal fun makeParentalPinHash(pin: String): String {
    val salt = newPinSalt()
    return PIN_HASH_V2_PREFIX + salt + ":" + pinHashV2(pin, salt)
}
/**
 * The v2 format is "v2:<salt>:<hash>". Any value without the prefix is compared as a legacy
 * unsalted hash.
 */
internal fun verifyParentalPinHash(pin: String, stored: String): Boolean {
    if (stored.startsWith(PIN_HASH_V2_PREFIX)) {
        // Limit 2 keeps any later colons inside the hash part rather than splitting further.
        val parts = stored.removePrefix(PIN_HASH_V2_PREFIX).split(":", limit = 2)
        if (parts.size != 2) return false
        return pinHashV2(pin, parts[0]) == parts[1]
    }
    return legacyHashPin(pin) == stored
}
/**
 * Hoisted UI state and the orchestration actions that act on it (sign-in, demo sign-in,
 * upload-code registration and device-id migration).
 *
 * Holds all user-facing state and writes it as one PersistedState snapshot on each persist(); no
 * field is saved on its own.
 */
class AppState(
    val scope: CoroutineScope,
    private val store: PersistenceStore = PersistenceStore(),
) {
    /**
     * Every launch starts on the login screen.
     */
    var screen by mutableStateOf<Screen>(Screen.Login)

    /** When true, Browse opens the "all" view. */
    var browseOpenAll by mutableStateOf(false)
    /** Category to open directly on the category-list screen. */
    var browseOpenCategory by mutableStateOf<Pair<String, String>?>(null)   // (kind, categoryName)

    var loginState by mutableStateOf<LoginState>(LoginState.Idle)
    var rememberMe by mutableStateOf(true)
        private set
    var savedCredentials by mutableStateOf<SavedCredentials?>(null)
        private set
    var profiles by mutableStateOf<List<SavedCredentials>>(emptyList())
        private set
    var activeProfileUsername by mutableStateOf<String?>(null)
        private set
    var repository by mutableStateOf<IptvRepository?>(null)
        private set

    // Cache of the last loaded catalogue lists.
    private val listCache = ListCache(CacheStore())

    var userInfo by mutableStateOf<UserInfo?>(null)
        private set
    var profileName by mutableStateOf("")
        private set
    var clock by mutableStateOf("")
    var dateLabel by mutableStateOf("")
    var lastRefreshLabel by mutableStateOf("")
        private set
    var isRefreshing by mutableStateOf(false)
        private set
    var offline by mutableStateOf(false)
    var dataUpdatedAt by mutableStateOf<Long?>(null)
        private set
    var urlHidden by mutableStateOf(false)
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
    var favoriteChannelIds by mutableStateOf(emptySet<Int>())
    var favoriteMovieIds by mutableStateOf(emptySet<Int>())
    var favoriteSeriesIds by mutableStateOf(emptySet<Int>())

    // Per-id timestamps of favorite changes.
    internal var favChannelChangedAt: Map<Int, Long> = emptyMap()
    internal var favMovieChangedAt: Map<Int, Long> = emptyMap()
    internal var favSeriesChangedAt: Map<Int, Long> = emptyMap()

    /**
     * Keyed by string with a Long value per entry.
     */
    internal var removedProgress: Map<String, Long> = emptyMap()

    // Favorite titles by id.
    internal var favChannelNames: Map<Int, String> = emptyMap()
    internal var favMovieNames: Map<Int, String> = emptyMap()
    internal var favSeriesNames: Map<Int, String> = emptyMap()

    /** The share code last applied in-app. */
    var lastAppliedShareCode: String = ""

    // Per-source state, keyed by source.
    private var allSourceState: Map<String, SourceState> = emptyMap()
    // Favorites from the flat persisted sets, kept when no per-source state exists yet.
    private var legacyFavorites: SourceState? = null

    var follows by mutableStateOf(mapOf<String, String>()); private set
    /**
     * Holds the follows of all sources. The observable follows map is separate.
     */
    private var allFollows = emptyMap<String, Map<String, String>>()

    internal var followSnapshots: Map<String, FollowSnapshot> = emptyMap()

    private var autoFollowSeeded: Map<String, Set<String>> = emptyMap()

    var autoFollowFavorites by mutableStateOf(true)
        private set

    var notificationsEnabled by mutableStateOf(true)
        private set

    var followInbox by mutableStateOf(listOf<FollowAlert>())
    /** Id of the last broadcast surfaced as a notice. */
    private var lastBroadcastId: Long? = null
    var notices by mutableStateOf<List<AppNotice>>(emptyList()); private set
    private var updateNoticeVersion: String = ""
    private var crossAppNoticeAt: Long? = null
    private var otherDevicesNoticeAt: Long? = null
    private var bothAppsNoticeAt: Long? = null
    /** Optional contact e-mail of the user. */
    var contactEmail by mutableStateOf<String?>(null)
        private set
    private var whatsNewNotifiedAt: Long? = null

    // Reminders: keyword watch list and lead time before airing (minutes).
    var reminderKeywords by mutableStateOf(emptyList<String>())
        private set
    var reminderLeadMinutes by mutableStateOf(REMINDER_DEFAULT_LEAD_MINUTES)
        private set

    var scheduledReminders by mutableStateOf<List<ScheduledReminder>>(emptyList())
        private set
    // true while Reminders is scanning the EPG
    var remindersScanning by mutableStateOf(false)
        private set
    // scan finished but the guide was empty
    var remindersNoGuide by mutableStateOf(false)
        private set

    var continueWatching by mutableStateOf<List<WatchProgress>>(emptyList())

    var watchedMovieUrls by mutableStateOf(emptySet<String>())
        private set
    var watchedSeriesIds by mutableStateOf(emptySet<Int>())
        private set

    // The last live channel played.
    var lastLiveStreamId by mutableStateOf<Int?>(null)
        private set
    var lastLiveName by mutableStateOf("")
        private set
    var lastLiveNum by mutableStateOf(0)
        private set
    var lastLiveLogo by mutableStateOf<String?>(null)
        private set
    var lastLiveSource by mutableStateOf<String?>(null)
        private set
    /** The category the last live channel was picked from. */
    var lastLiveCategoryId by mutableStateOf<String?>(null)
        private set
    /** The live channel played before the current one. */
    var previousLiveStreamId by mutableStateOf<Int?>(null)
        private set
    private var lastChosenLiveId: Int? = null
    private var lastChosenLiveSource: String? = null

    var guideBackToHome by mutableStateOf(false)
    var autoOpenLastChannel by mutableStateOf(false)
        private set
    var startOnLiveTv by mutableStateOf(false)
        private set
    var homeStyle by mutableStateOf(HomeStyle.Modern)
        private set
    var homeStyleAsked by mutableStateOf(false)
        private set
    var hiddenHomeSections by mutableStateOf<Set<String>>(emptySet())
        private set
    /** The last device playlist the user browsed, if any. */
    var lastDevicePlaylistId by mutableStateOf<String?>(null)
        private set
    var lastDevicePlaylistName by mutableStateOf("")
        private set
    /** PIN of [lastDevicePlaylistId], or null when none is needed. */
    var lastDevicePlaylistPin by mutableStateOf<String?>(null)
        private set
    /** The last M3U playlist the user browsed, if any. */
    var lastM3uUrl by mutableStateOf<String?>(null)
        private set
    var lastM3uName by mutableStateOf("")
        private set
    var lastLivePlayUrl by mutableStateOf<String?>(null)
        private set

    var introSkips by mutableStateOf<Map<Int, Long>>(emptyMap())
        private set
    var introSkipSeconds by mutableStateOf(0)
        private set
    var preferredResizeMode by mutableStateOf(com.example.iptv.player.ResizeMode.FIT)
        private set
    var downloadQueueMode by mutableStateOf(true)
        private set
    /** Offline downloads, with stream keys learned from watch progress and watched movie URLs. */
    var offlineDownloads by mutableStateOf<List<DownloadedItem>>(emptyList())
        private set

    private var enteredAccessPin: String? = null
    /** The access PIN cached locally. */
    private var cachedAccessPin: String? = null

    var parentalPinHash by mutableStateOf<String?>(null)
        private set
    var adultRevealed by mutableStateOf(false)
        private set

    // --- Kids mode + content filtering ---
    var kidsMode by mutableStateOf(false)
        private set
    // The category ids allowed in kids mode, per kind.
    var kidsAllowedLiveCategories by mutableStateOf(emptySet<String>())
        private set
    var kidsAllowedMovieCategories by mutableStateOf(emptySet<String>())
        private set
    var kidsAllowedSeriesCategories by mutableStateOf(emptySet<String>())
        private set

    /** Category ids shown as Home rows, per kind. */
    var homeCategoriesLive by mutableStateOf(emptySet<String>())
        private set
    var homeCategoriesMovie by mutableStateOf(emptySet<String>())
        private set
    var homeCategoriesSeries by mutableStateOf(emptySet<String>())
        private set

    var kidsUnlocked by mutableStateOf(false)

    /** First-entry onboarding has been completed. */
    var onboardingSeen by mutableStateOf(false)
        private set

    /** UI scale multiplier. Defaults to 0.9. */
    var uiScale by mutableStateOf(0.9f)
        private set

    /** UI language. EN by default. */
    var language by mutableStateOf(com.example.iptv.i18n.Language.EN)
        private set

    var showOnboarding by mutableStateOf(false)

    var contentFilter by mutableStateOf(ContentFilter())
        private set

    /**
     * Holds a content filter per key. contentFilter is the one currently observed.
     */
    private var contentFilters = emptyMap<String, ContentFilter>()
    /**
     * The seed list last applied to each source, used to tell newly detected seeds from ones
     * already folded in.
     */
    private var seededSnapshots: Map<String, List<String>> = emptyMap()
    /**
     * filterVersion and refreshToken are counters that start at zero. Only this class can change
     * them.
     */
    var filterVersion by mutableStateOf(0)
        private set
    var refreshToken by mutableStateOf(0)
        private set

    var searchQuery by mutableStateOf("")

    /** One-shot request to open Search with the keyboard focused. */
    var pendingSearchFocus by mutableStateOf(false)

    var searchHistory by mutableStateOf<List<String>>(emptyList())

    var miniPlayer by mutableStateOf<MiniPlayer?>(null)

    // Back handler registered by the current screen.
    var screenBackHandler by mutableStateOf<(() -> Boolean)?>(null)

    var accessChecked by mutableStateOf(false)
        private set
    var accessGranted by mutableStateOf(false)
        private set

    var accessPinRequired by mutableStateOf(false)
        private set
    var accessGateEnabled by mutableStateOf(false)
        private set

    // --- Remote control ---
    private var allowedUsers: List<String> = emptyList()

    /**
     * Like allowedUsers, this starts empty and is not loaded from persisted state at construction.
     */
    private var remoteServers: List<ServerEndpoint> = emptyList()

    // --- License validation ---
    var licenseChecked by mutableStateOf(false)
        private set
    var licenseStatus by mutableStateOf<String?>(null)
        private set
    var licenseMessage by mutableStateOf<String?>(null)
        private set
    var licenseReason by mutableStateOf<String?>(null)
        private set
    var licenseUnverified by mutableStateOf(false)
        private set
    var trialDaysLeft by mutableStateOf(0)
        private set
    var licenseActivationRequired by mutableStateOf(false)
        private set
    var showActivation by mutableStateOf(false)
    var licenseKey by mutableStateOf<String?>(null)
        private set

    /**
     * Null and non-positive values both count as never checked.
     */
    private var licenseCheckedAt: Long? = null

    var updateRequired by mutableStateOf(false)
        private set
    var updateUrl by mutableStateOf("")
        private set
    var requiredVersion by mutableStateOf("")
        private set

    var brandId by mutableStateOf("")
        private set
    var brandName by mutableStateOf<String?>(null)
        private set
    var brandLogoLetter by mutableStateOf<String?>(null)
        private set
    var brandAccent by mutableStateOf<String?>(null)
        private set
    var userAccent by mutableStateOf<String?>(null)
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

    var appIconHook by mutableStateOf<AppIconHook?>(null)
    var appIconCurrent by mutableStateOf("lime")
    var copyToDeviceStatus by mutableStateOf<String?>(null)
    var copyToDeviceLoading by mutableStateOf(false)
    var demoMode by mutableStateOf(false)
        private set
    var accountSyncConsent by mutableStateOf<Boolean?>(null)
        private set
    var accountSyncPromptSnoozed by mutableStateOf(false)
        private set
    var accountSyncPromptRequested by mutableStateOf(false)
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
        // A finished download is registered (and persisted), so download state survives restarts;
        // a url already registered is not downloaded again.
        sharedDownloads.onComplete = { url, path, fileName -> registerDownload(url, path, fileName) }
        sharedDownloads.isSaved = { url -> isDownloaded(url) }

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
    var playlistsLoading by mutableStateOf(false)
        private set
    var uploadCodeRotating by mutableStateOf(false)
        private set
    var uploadCodeRotateMessage by mutableStateOf<String?>(null)
        private set
    private val WHATS_NEW_ITEM_NOTIFICATIONS = 5

    /** Note that live data as of [at] (an epoch-ms timestamp) has now been loaded. Keeps the
     *  most recent one, so an older or equal timestamp leaves the value unchanged. */
    fun stampDataUpdated(at: Long) {
        // Keeps the larger value: with 1000 stored, a call with 900 or 1000 changes nothing and a
        // call with 1200 sets 1200.
        if (dataUpdatedAt == null || at > dataUpdatedAt!!) dataUpdatedAt = at
    }

    // Source whose state is currently loaded; null when none.
    internal var activeContentSource: String? = null

    // Saves the active source's in-memory favorites and watch progress into allSourceState.
    // No-op when no source is set.
    private fun captureActiveSourceState() {
        // With no active source there is nowhere to file the state, so in-memory edits are not
        // kept.
        val src = activeContentSource ?: return
        // Replaces any earlier entry for this source, so calling this twice in a row stores the
        // latest values.
        allSourceState = allSourceState + (src to SourceState(
            favoriteChannelIds, favoriteMovieIds, favoriteSeriesIds,
            favChannelChangedAt, favMovieChangedAt, favSeriesChangedAt,
            favChannelNames, favMovieNames, favSeriesNames,
            continueWatching, removedProgress))
    }

    // Loads [src]'s saved state into memory. With nothing saved, the legacy favorites are moved
    // onto [src] (outside demo mode); otherwise an empty state is used.
    private fun restoreSourceState(src: String) {
        // Sources with saved state use it unchanged; only a source seen for the first time can
        // receive the legacy favorites.
        val saved = allSourceState[src] ?: run {
            // Demo mode never takes the legacy favorites, so they stay available for the first
            // real source.
            val fromLegacy = legacyFavorites?.takeIf { !demoMode }
            // Legacy favorites go to exactly one source: clearing them here means later new
            // sources start empty.
            fromLegacy?.also { legacyFavorites = null; allSourceState = allSourceState + (src to it) }
                ?: SourceState()
        }
        // Every field is overwritten, including with empty values, so nothing from the previous
        // source carries over.
        favoriteChannelIds = saved.favoriteChannelIds
        favoriteMovieIds   = saved.favoriteMovieIds
        favoriteSeriesIds  = saved.favoriteSeriesIds
        favChannelChangedAt = saved.favChannelChangedAt
        favMovieChangedAt   = saved.favMovieChangedAt
        favSeriesChangedAt  = saved.favSeriesChangedAt
        favChannelNames    = saved.favChannelNames
        favMovieNames      = saved.favMovieNames
        favSeriesNames     = saved.favSeriesNames
        continueWatching   = saved.watchProgress
        removedProgress    = saved.removedProgress
    }

    /**
     * Recomputed on every read; alerts for other sources stay in followInbox but are not shown.
     */
    val activeFollowInbox: List<FollowAlert> get() = followInbox.filter { it.source == activeContentSource }

    /**
     * Notices hidden while kids mode is locked do not count, even when unread.
     */
    val unreadNoticeCount: Int
        get() = visibleNotices(notices, kidsMode && !kidsUnlocked).count { !it.read }

    /**
     * A null or blank brand name both fall back to the built-in name.
     */
    val appDisplayName: String get() = brandName?.takeIf { it.isNotBlank() } ?: "Galraren"

    val appLogoLetter: String get() = brandLogoLetter?.takeIf { it.isNotBlank() } ?: "S"

    /**
     * Takes a callback that receives the scanned text; null means no scanner is available.
     */
    var qrScanLauncher: (((String) -> Unit) -> Unit)? = null

    /** Whether no license check has run yet (neither a check timestamp nor a status). */
    val licenseNeverChecked: Boolean
        get() = (licenseCheckedAt ?: 0L) <= 0L && licenseStatus.isNullOrBlank()

    // Falls back to the built-in servers while no remote list is known.
    fun subscriberServers(): List<ServerEndpoint> = remoteServers.ifEmpty { DEFAULT_SERVERS }

    // Movies are the entries with no seriesId, matched by play url. Episodes are grouped under
    // their series id in continueSeriesIds, so a series shows once however many episodes are in
    // progress.
    fun continueMovieUrls(): Set<String> = continueWatching.filter { it.seriesId == null }.map { it.url }.toSet()
    fun continueSeriesIds(): Set<Int> = continueWatching.mapNotNull { it.seriesId }.toSet()

    /** Offline downloads: the shared DownloadController. */
    val downloads: DownloadController
        get() = sharedDownloads

    /** Changes the language and persists it. */
    fun changeLanguage(lang: Language) {
        // Returning early on an unchanged language skips a needless recomposition and a redundant
        // persist() write.
        if (lang == language) return
        language = lang
        // persist() runs after the state is assigned, so whatever it saves already holds the new
        // language.
        persist()
    }

    private var uploadCodeJob: Job? = null
    private var deviceIdMigrationUnresolved = false

    /**
     * Makes sure this device has a verified upload code: registers the stored code, otherwise
     * claims one the server already holds for this device, otherwise mints and registers a new one.
     * Runs at most one job at a time and waits for a pending device-id migration first.
     */
    fun ensureUploadCode() {
        if (deviceId.isBlank() || uploadCodeVerified) return
        // Only one upload-code job runs at a time; a repeat call while one is active is ignored.
        if (uploadCodeJob?.isActive == true) return
        uploadCodeJob = scope.launch {
            // Waits for any in-flight device-id migration so registration runs against the id the
            // server will end up holding.
            deviceIdMigrationJob?.join()
            // Re-checked after the join because the migration itself may have adopted a code and
            // set the verified flag.
            if (uploadCodeVerified) return@launch
            // If the rekey never reached the server, registering now could pair the code with the
            // wrong id, so this pass gives up until the migration resolves.
            if (deviceIdMigrationUnresolved) return@launch
            if (uploadCode.isNotBlank()) {
                val ours = try {
                    registerDevice(deviceId, uploadCode)
                } catch (e: Throwable) {
                    false
                }
                // A false result or any exception means the stored code is not confirmed as ours,
                // so the server's own code is tried instead.
                if (ours) {
                    adoptUploadCode(uploadCode)
                } else {
                    repairUploadCode()
                }
                return@launch
            }
            val claimed = try {
                claimUploadCode(deviceId, licenseKey ?: "")
            } catch (e: Throwable) {
                null
            }
            if (claimed != null) {
                adoptUploadCode(claimed)
                return@launch
            }
            val minted = generateUploadCode()
            // The minted code is persisted before registering so a crash or failed call still
            // leaves the same code to retry with next time.
            uploadCode = minted
            persist()
            val registered = try {
                registerDevice(deviceId, minted)
            } catch (e: Throwable) {
                false
            }
            if (registered) {
                adoptUploadCode(minted)
            } else {
                repairUploadCode()
            }
        }
    }

    /**
     * Moves the server-side registration from [oldId] to [newId]. An unreachable server or a
     * failed call marks the migration unresolved; a reached-but-rejected rekey leaves state as is.
     */
    private suspend fun migrateDeviceId(oldId: String, newId: String) {
        if (uploadCode.isBlank()) return
        val res = try {
            rekeyDevice(oldId, newId, uploadCode, licenseKey ?: "")
        } catch (e: Throwable) {
            deviceIdMigrationUnresolved = true
            return
        }
        if (!res.reached) {
            deviceIdMigrationUnresolved = true
            return
        }
        // A reached-but-rejected rekey keeps the pending migration and does not mark it
        // unresolved.
        if (!res.ok) return
        // The pending migration is cleared and persisted before the follow-up callback and
        // adoption run.
        pendingDeviceIdMigration = null
        persist()
        onDeviceIdMigrated(oldId, newId)
        if (res.uploadCode.isNotBlank()) {
            adoptUploadCode(res.uploadCode)
        }
    }

    internal fun adoptUploadCode(code: String) {
        // A blank code is ignored so a blank server value never overwrites a stored code or marks
        // it verified.
        if (code.isBlank()) return
        uploadCode = code
        persist()
        secureWriteUploadCode(code)
        // The verified flag is set last, only after the code is stored in memory, persisted and
        // written securely.
        uploadCodeVerified = true
    }

    /** Falls back to whatever code the server already holds for this device, if any. */
    internal suspend fun repairUploadCode() {
        val claimed = try {
            claimUploadCode(deviceId, licenseKey ?: "")
        } catch (e: Throwable) {
            null
        }
        if (claimed != null) {
            adoptUploadCode(claimed)
        }
    }

    /** Validates the credentials, retrying after a transport error. Invalid credentials are rethrown
     *  immediately. */
    internal suspend fun authenticateWithRetry(api: XtreamApi): UserInfo =
        retryTransport(shouldRetry = { it !is XtreamAuthException && it !is XtreamHttpRefusalException }) {
            api.authenticate()
        }

    internal fun isServerRefusal(t: Throwable): Boolean =
        t is XtreamAuthException || t is XtreamHttpRefusalException

    fun loginDemo() {
        // A second tap while a login is loading is ignored.
        if (loginState is LoginState.Loading) return
        // The demo flag is set before the request and cleared again if demo sign-in fails.
        setDemoSession(true)
        loginState = LoginState.Loading
        scope.launch {
            try {
                val api = XtreamApi(XtreamCredentials(demoHost, 443, "demo", "demo", true))
                val info = authenticateWithRetry(api)
                finishLogin(api, info, demoHost, 443, true, "demo", "demo", "Demo", false, true)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                setDemoSession(false)
                loginState = LoginState.Error(friendlyError(language, t))
            }
        }
    }

    fun login(
        host: String,
        port: Int,
        username: String,
        password: String,
        profile: String,
        useHttps: Boolean,
        rememberMe: Boolean,
    ) {
        if (loginState is LoginState.Loading) return
        setDemoSession(false)
        loginState = LoginState.Loading
        this.rememberMe = rememberMe
        // The sign-in itself is the suspend AppState.signInXtream in Login.kt (useHttps before profile).
        scope.launch {
            signInXtream(host, port, username, password, useHttps, profile, rememberMe)
        }
    }

    // ── auth ────────────────────────────────────────────────────────────
    /**
     * Tries each subscriber server in turn. A server refusal wins over a
     * plain connection error when building the final message; without a
     * refusal, a remembered login may fall back to offline mode.
     */
    fun loginAuto(username: String, password: String, profile: String, rememberMe: Boolean) {
        // Ignores a second tap while a login is in flight; loginState is set to Loading before the
        // coroutine starts, so a repeat call returns here.
        if (loginState is LoginState.Loading) return
        loginState = LoginState.Loading
        this.rememberMe = rememberMe
        val user = username.trim()
        val pass = password.trim()
        scope.launch {
            if (!isAllowed(user)) {
                loginState = LoginState.Error("This account isn't authorized to use this app.")
                return@launch
            }
            var lastError: String? = null
            var refusal: String? = null
            for (server in subscriberServers()) {
                try {
                    val api = XtreamApi(
                        XtreamCredentials(server.host, server.port, user, pass, server.useHttps),
                    )
                    val info = api.authenticate()
                    finishLogin(
                        api, info, server.host, server.port, server.useHttps,
                        user, pass, profile, rememberMe,
                    )
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    val message = friendlyError(language, t)
                    // A refusal overwrites any earlier refusal, and a connection error only ever
                    // updates lastError, so the final message prefers why a server said no.
                    if (isServerRefusal(t)) refusal = message else lastError = message
                }
            }
            // Offline fallback happens only when no server refused the credentials, so a rejected
            // password never opens saved data offline.
            if (refusal == null && rememberMe && canEnterOffline()) {
                enterOfflineFromSaved()
                return@launch
            }
            loginState = LoginState.Error(
                (refusal ?: lastError)?.let { "Couldn't sign in: $it" }
                    ?: "Couldn't sign in. Check your username and password.",
            )
        }
    }

    // ── M3U / playlist source ────────────────────────────────────────────

    fun loginM3u(url: String, profile: String, rememberMe: Boolean, hideUrl: Boolean = false) {
        if (loginState is LoginState.Loading) return
        // Demo mode is switched off before validation, so it is cleared even when the URL turns
        // out to be bad.
        setDemoSession(false)
        val name = profile.trim().ifBlank { "M3U Playlist" }
        val link = normalizeM3uUrl(url)
        // A URL that normalizeM3uUrl rejects fails right away, without entering Loading or
        // launching any work.
        if (link == null) {
            loginState = LoginState.Error(translate(language, M3uErrorKind.BadUrl.stringKey))
            return
        }
        loginState = LoginState.Loading
        this.rememberMe = rememberMe
        // The sign-in itself is the suspend AppState.signInM3u in LoginM3u.kt.
        scope.launch {
            signInM3u(link, name, rememberMe, hideUrl)
        }
    }

    /** Signs in once per launch with the last M3U source, when nothing else is saved. */
    fun maybeAutoSignInSavedM3u() {
        if (loginState !is LoginState.Idle) return
        if (savedCredentials != null) return
        if (m3uAutoSignInConsumed) return
        val link = lastM3uUrl ?: return
        // Marked consumed before calling loginM3u, so a failed auto sign-in is not retried again
        // during this launch.
        m3uAutoSignInConsumed = true
        loginM3u(link, lastM3uName, true)
    }

    fun regenerateUploadCode() {
        // Also guards against double rotation: uploadCodeRotating stays true until the server
        // answers.
        if (uploadCodeRotating || deviceId.isBlank() || uploadCode.isBlank()) return
        if (!uploadCodeVerified) {
            uploadCodeRotateMessage = "Still checking this device with the server \u2014 try again in a moment."
            return
        }
        uploadCodeRotating = true
        uploadCodeRotateMessage = null
        scope.launch {
            val newCode = generateUploadCode()
            // The current code is sent with the new one; only an ok answer makes this device adopt
            // newCode, otherwise the old code stays in use.
            val res = rotateUploadCode(deviceId, uploadCode, newCode)
            if (res.ok) {
                adoptUploadCode(newCode)
                uploadCodeRotateMessage = "New upload code generated."
            } else {
                // A blank server message is replaced with a generic one, so the user always sees
                // some reason.
                uploadCodeRotateMessage = res.message.ifBlank { "Couldn't change the code." }
            }
            uploadCodeRotating = false
        }
    }

    /**
     * Registers this device (repairing the upload code when the server doesn't
     * accept it), then fetches its playlists; a failed fetch yields an empty list.
     */
    fun loadDevicePlaylists() {
        playlistsLoading = true
        scope.launch {
            // Any registration exception counts as not registered and leads to a repair, not a
            // crash.
            val registered = try {
                registerDevice(deviceId, uploadCode)
            } catch (e: Throwable) {
                false
            }
            if (registered) adoptUploadCode(uploadCode) else repairUploadCode()
            devicePlaylists = try {
                // Reads uploadCode after the adopt or repair step, so the fetch uses whatever code
                // that step left in place.
                fetchDevicePlaylists(deviceId, uploadCode)
            } catch (e: Throwable) {
                // On failure, earlier playlists are replaced by an empty list rather than kept.
                emptyList()
            }
            playlistsLoading = false
        }
    }

    // ── Device-to-Device Playlist Transfer ────────────────────────────────

    /**
     * Remove a playlist from a device, then reload the device's playlists.
     */
    fun removeDevicePlaylist(playlistId: String, pin: String? = null) {
        scope.launch {
            val ok = try {
                removeDevicePlaylistPublic(
                    deviceId = deviceId,
                    id = playlistId,
                    pin = pin,
                    uploadCode = uploadCode,
                )
            } catch (_: Throwable) { false }
            if (!ok) {
                copyToDeviceStatus = "Couldn't remove that playlist."
                return@launch
            }
            // Immediately refresh the list; keep the current one if that fails
            devicePlaylists = try {
                fetchDevicePlaylists(deviceId, uploadCode)
            } catch (_: Throwable) { devicePlaylists }
        }
    }

    internal fun say(key: String): String = com.example.iptv.i18n.translate(language, key)

    /**
     * Initiate playlist copying to another device by launching the QR scanner.
     */
    fun copyPlaylistToAnotherDevice(playlistId: String) {
        // Does nothing until a scanner has been installed.
        val launch = qrScanLauncher ?: return
        // Clears any old message before a new scan starts.
        copyToDeviceStatus = null
        launch.invoke { scanned -> handleScannedDevice(playlistId, scanned) }
    }

    /** A scanned pairing code goes on to the copy; any other text only shows a message. */
    private fun handleScannedDevice(playlistId: String, scanned: String) {
        val target = parsePairingPayload(scanned)
        if (target == null) {
            copyToDeviceStatus = say("s_dp_not_pairing_qr")
            return
        }
        scope.launch { copyPlaylistToAnotherDevice(target, playlistId) }
    }

    suspend fun claimUploadCodeFor(targetDeviceId: String): String? = try {
        com.example.iptv.data.claimUploadCode(targetDeviceId)
    } catch (_: Throwable) {
        null
    }

    fun sendPlaylistToDevice(playlistId: String, targetDeviceId: String, targetUploadCode: String) {
        if (playlistId.isBlank()) return
        if (targetDeviceId.isBlank() || targetUploadCode.isBlank()) return
        // Ignores a second send while one is in flight, so taps can't launch duplicate copies.
        if (copyToDeviceLoading) return
        scope.launch {
            copyToDeviceLoading = true
            copyToDeviceStatus = null
            val ok = try {
                com.example.iptv.data.copyPlaylistPublic(
                    sourceDeviceId = deviceId,
                    sourceUploadCode = uploadCode,
                    playlistId = playlistId,
                    targetDeviceId = targetDeviceId.trim(),
                    targetUploadCode = targetUploadCode.trim(),
                )
            } catch (_: Throwable) {
                false
            }
            // Cleared on both success and failure, because any thrown error is folded into ok =
            // false above.
            copyToDeviceLoading = false
            copyToDeviceStatus = if (ok) say("s_dp_sent_ok") else say("s_dp_sent_failed")
        }
    }

    /** Pull the latest device playlists while pairing. */
    fun pollDevicePlaylistsForPairing() {
        // Skips polling while a login is in progress.
        if (loginState is LoginState.Loading) return
        scope.launch {
            val refreshed = try {
                fetchDevicePlaylists(deviceId, uploadCode)
            } catch (_: Throwable) {
                // A failed poll leaves the current list untouched; the next poll retries.
                return@launch
            }
            // Only growth in size counts as a new arrival and gets the loading indicator; an equal
            // or smaller list with different contents is swapped in silently.
            if (refreshed.size > devicePlaylists.size) {
                // A new playlist arrived via polling — show the sync indicator.
                playlistsLoading = true
                devicePlaylists = refreshed
                delay(600) // Brief visual indicator before showing the fetched state
                playlistsLoading = false
            } else if (refreshed != devicePlaylists) {
                devicePlaylists = refreshed
            }
        }
    }

    /**
     * Parse the QR / copied payload.
     * Accepts:
     *   iptv://playlists?d=<deviceId>&c=<uploadCode>   (QR)
     *   iptv://playlists?d=<deviceId>                  (manual paste)
     *   https://…?d=<deviceId>&c=<uploadCode>                      (URL paste)
     */
    fun parsePairingPayload(s: String): PairingTarget? {
        // Stops at & or #, so a trailing parameter or fragment isn't taken into the id.
        val devMatch = Regex("[?&]d=([^&#]+)").find(s)
        val devId = devMatch?.groupValues?.getOrNull(1)?.trim()
        val codeMatch = Regex("[?&]c=([^&#]+)").find(s)
        // A blank or missing code yields null, so a manual paste with only d= still parses.
        val code = codeMatch?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // The device id is mandatory; without it the payload isn't a pairing target at all.
        if (devId.isNullOrBlank()) return null
        return PairingTarget(deviceId = devId, uploadCode = code)
    }

    /**
     * Open a code-shared device playlist by id. If the resolved URL is an Xtream
     * get.php link, log in through the Xtream API; otherwise load it as an M3U
     * playlist. When [rememberMe] is on, the entry is saved so it can be opened
     * again automatically.
     */
    fun openDevicePlaylist(item: DevicePlaylist, pin: String?, rememberMe: Boolean) {
        // A second tap while a login is in flight is ignored, so only one open runs at a time.
        if (loginState is LoginState.Loading) return
        loginState = LoginState.Loading
        this.rememberMe = rememberMe
        scope.launch {
            // Retry with a growing delay while the backend can't be reached.
            var res = openDevicePlaylist(deviceId, item.id, pin, uploadCode)
            var attempt = 1
            // Up to three calls in total, waiting 1.2 s then 2.4 s between them; a reply that
            // reached the backend but failed is not retried.
            while (!res.reached && attempt < 3) {
                kotlinx.coroutines.delay(1_200L * attempt)
                res = openDevicePlaylist(deviceId, item.id, pin, uploadCode)
                attempt++
            }
            if (!res.ok || res.url.isBlank()) {
                // Backend unreachable with remember-me on: fall back to the locally saved
                // playlist instead of showing an error.
                if (!res.reached && rememberMe && item.id == lastDevicePlaylistId && canEnterOfflinePlaylist()) {
                    enterOfflinePlaylistFromSaved(item.id, lastDevicePlaylistName.ifBlank { item.name })
                } else {
                    loginState = LoginState.Error(res.message.ifBlank { "Couldn't open the playlist." })
                }
                return@launch
            }
            if (rememberMe) {
                lastDevicePlaylistId = item.id
                lastDevicePlaylistName = res.name.ifBlank { item.name }
                lastDevicePlaylistPin = pin
            } else {
                lastDevicePlaylistId = null
                lastDevicePlaylistName = ""
                lastDevicePlaylistPin = null
            }
            // Saved before the login itself starts, so the remember-me choice sticks even if the
            // Xtream or M3U login then fails.
            persist()
            val xt = parseXtreamGetPhp(res.url)
            if (xt != null) {
                try {
                    val creds = XtreamCredentials(xt.host, xt.port, xt.username, xt.password, xt.useHttps)
                    val api = XtreamApi(creds)
                    val info = api.authenticate()
                    // The Xtream login is not stored as credentials; reopening goes through the
                    // saved device playlist instead.
                    finishLogin(api, info, xt.host, xt.port, xt.useHttps, xt.username, xt.password, res.name.ifBlank { item.name }, rememberMe = false)
                    urlHidden = true
                } catch (e: Throwable) {
                    loginState = LoginState.Error(friendlyError(language, e))
                }
            } else {
                runM3uLogin(res.url, res.name.ifBlank { item.name }, hideUrl = true, sourceKey = "pl:${item.id}", seedHiddenLiveCategories = res.hiddenLiveCategories, epgUrl = res.epgUrl, rememberLink = true)
            }
        }
    }

    /**
     * Auto-open the remembered device playlist. Only runs when idle and no saved
     * credentials exist.
     */
    fun maybeAutoOpenSavedPlaylist() {
        // Saved credentials take priority, so an auto-open from a device playlist never competes
        // with them.
        if (loginState !is LoginState.Idle) return
        if (savedCredentials != null) return
        val id = lastDevicePlaylistId ?: return
        openDevicePlaylist(DevicePlaylist(id, lastDevicePlaylistName), lastDevicePlaylistPin, rememberMe = true)
    }

    /** Downloads the M3U playlist at [link] and logs in with it. On failure the
     *  login error shows [refusedBy] when given, otherwise the failure itself. */
    internal suspend fun runM3uLogin(
        link: String,
        name: String,
        hideUrl: Boolean,
        sourceKey: String,
        seedHiddenLiveCategories: List<String> = emptyList(),
        epgUrl: String = "",
        rememberLink: Boolean = false,
        refusedBy: XtreamAuthException? = null,
    ) {
        try {
            // A link that does not normalize becomes a BadUrl M3uException, which the catch below
            // turns into a login error.
            val target = normalizeM3uUrl(link) ?: throw M3uException(M3uErrorKind.BadUrl)
            val repo = withContext(m3uDispatcher) {
                val client = m3uClientFactory()
                // close() sits in finally so the client is released even when fetch throws.
                val playlist = try {
                    client.fetch(target)
                } finally {
                    client.close()
                }
                // Given EPG first, then the playlist's own, then one derived from the link.
                val effectiveEpg = epgUrl.ifBlank { playlist.epgUrl }.ifBlank { deriveXmltvUrl(target) }
                M3uRepository(name, playlist.entries, hideUrl, effectiveEpg)
            }
            // The filter is switched only after the playlist has downloaded and parsed, so a
            // failed download leaves the previous filter keys active.
            activateFilterFor(sourceKey, seedHiddenLiveCategories, m3uSourceCanon(target))
            finishM3uLogin(repo, name, if (rememberLink) target else null)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // refusedBy takes precedence over the caught throwable, so the user sees why the
            // Xtream login was refused rather than why the M3U fallback failed.
            loginState = LoginState.Error(friendlyError(language, refusedBy ?: t))
        }
    }

    internal fun rememberM3uLink(link: String, profile: String) {
        lastM3uUrl = link
        lastM3uName = profile
        persist()
    }

    private fun finishM3uLogin(repo: M3uRepository, profile: String, rememberLink: String?) {
        urlHidden = repo.hideUrl
        // The cache wraps the repository first and the filter wraps the cache, so filtering
        // applies to cached data too.
        repository = wrapWithFilter(withCache(repo))
        val info = UserInfo(profile, "Active", null, false, 0, 1, null, emptyList())
        userInfo = info
        profileName = profile
        loginState = LoginState.Success(info)
        screen = Screen.Home
        if (rememberLink != null) rememberM3uLink(rememberLink, profile)
    }

    /** An empty allow-list admits every user. */
    fun isAllowed(username: String): Boolean =
        allowedUsers.isEmpty() || allowedUsers.any { it.equals(username.trim(), ignoreCase = true) }

    internal fun finishLogin(
        api: XtreamApi,
        info: UserInfo,
        host: String,
        port: Int,
        useHttps: Boolean,
        username: String,
        password: String,
        profile: String,
        rememberMe: Boolean,
        demo: Boolean = false,
    ) {
        // Username is trimmed and lowercased so case or surrounding-space variants of one account
        // share the same filter key.
        activateFilterFor("xtream:${username.trim().lowercase()}", sourceCanon = xtreamSourceCanon(host, username, password))
        // No list cache for demo sessions.
        repository = wrapWithFilter(if (demo) XtreamRepository(api) else withCache(XtreamRepository(api)))
        urlHidden = false
        userInfo = info
        // profileName must be set before newCreds is built, because the saved credentials take the
        // resolved name, blank falling back to username.
        profileName = profile.ifBlank { username }
        loginState = LoginState.Success(info)
        screen = Screen.Home
        val newCreds = SavedCredentials(host, port, username, password, useHttps, profileName)

        if (demo) {
            // Demo session: credentials are not saved.
        } else if (rememberMe) {
            savedCredentials = newCreds
            // Any saved profile with the same username is removed before the new one is appended,
            // so a username appears at most once and the latest login moves to the end.
            profiles = profiles.filter { it.username != newCreds.username } + newCreds
            activeProfileUsername = newCreds.username
        } else {
            savedCredentials = null
        }
        persist()
        if (!demo) autoSaveXtreamPlaylist(host, port, useHttps, username, password, profileName)
    }

    // Saves the Xtream account as an m3u_plus playlist link in the background.
    // Without account-sync consent the request is kept in pendingAutoSave instead.
    private fun autoSaveXtreamPlaylist(
        host: String, port: Int, useHttps: Boolean,
        username: String, password: String, name: String,
    ) {
        if (demoMode) return
        // null (consent not yet given) is treated like false: the request is parked, and a later
        // park overwrites an earlier one.
        if (accountSyncConsent != true) {
            pendingAutoSave = PendingAutoSave(host, port, useHttps, username, password, name)
            return
        }
        val dId = deviceId
        // The name is trimmed and capped at 60 characters before the blank check, so a
        // whitespace-only name skips the save.
        val plName = name.trim().take(60)
        // Any missing piece makes the save a silent no-op; nothing is parked in that case.
        if (dId.isBlank() || uploadCode.isBlank() || plName.isBlank() || host.isBlank()) return
        val scheme = if (useHttps) "https" else "http"
        val payload =
            "$scheme://$host:$port/get.php?username=$username&password=$password&type=m3u_plus"
        scope.launch { autoSaveXtreamPlaylist(dId, plName, payload) }
    }

    // --- Offline mode ------------------------------------------------------
    /** True when saved credentials and a cached list exist, no activation is
     *  pending and the license is active or in trial. */
    fun canEnterOffline(): Boolean =
        savedCredentials != null
            && listCache.hasData()
            && !licenseActivationRequired
            && (licenseStatus == "active" || licenseStatus == "trial")

    /** Enters the app in offline mode from the saved account. */
    internal fun enterOfflineFromSaved() {
        val creds = savedCredentials ?: return
        setDemoSession(false)
        // Activate the account's filter keys, as finishLogin does.
        activateFilterFor(
            "xtream:${creds.username.trim().lowercase()}",
            sourceCanon = xtreamSourceCanon(creds.host, creds.username, creds.password),
        )
        val api = XtreamApi(
            XtreamCredentials(creds.host, creds.port, creds.username, creds.password, creds.useHttps),
        )
        repository = wrapWithFilter(withCache(XtreamRepository(api)))
        urlHidden = false
        userInfo = UserInfo(
            creds.username,
            "Offline",
            null,
            licenseStatus == "trial",
            0,
            0,
            null,
            emptyList(),
        )
        profileName = creds.profileName.ifBlank { creds.username }
        activeProfileUsername = creds.username
        offline = true
        // userInfo was assigned just above, so the non-null assertion holds.
        loginState = LoginState.Success(userInfo!!)
        screen = Screen.Home
    }

    /** Like canEnterOffline, without requiring saved credentials. */
    private fun canEnterOfflinePlaylist(): Boolean =
        listCache.hasData()
            && !licenseActivationRequired
            && (licenseStatus == "active" || licenseStatus == "trial")

    /** Enters offline mode for a saved playlist, backed only by the list cache. */
    private fun enterOfflinePlaylistFromSaved(id: String, name: String) {
        setDemoSession(false)
        activateFilterFor("pl:$id")
        repository = wrapWithFilter(withCache(OfflineOnlyRepository()))
        // Playlist sessions keep the URL hidden because there is no account host to show.
        urlHidden = true
        userInfo = UserInfo(
            name,
            "Offline",
            null,
            licenseStatus == "trial",
            0,
            0,
            null,
            emptyList(),
        )
        profileName = name
        offline = true
        loginState = LoginState.Success(userInfo!!)
        screen = Screen.Home
    }

    /** Status line with the age of the cached data, or null when there is none. */
    fun dataStatusLine(): String? {
        val at = dataUpdatedAt ?: return null
        // Clamped to zero so a cache time ahead of the local clock reads as "just now" instead of
        // a negative age.
        val secs = (currentUnixSeconds() - at).coerceAtLeast(0)
        val age = when {
            secs < 60 -> translate(language, "cache_just_now")
            else -> {
                val span = when {
                    // Integer division truncates: 7300 seconds gives "2h", and 172799 seconds
                    // gives "1d".
                    secs < 3600 -> "${secs / 60}m"
                    secs < 86400 -> "${secs / 3600}h"
                    else -> "${secs / 86400}d"
                }
                translate(language, "cache_updated_ago").replace("{0}", span)
            }
        }
        return "${translate(language, "cache_saved")} · $age"
    }

    private var batchingNotices = false

    fun refreshAll() {
        repository?.invalidateAll()
        refreshToken++
        isRefreshing = true
        scope.launch { delay(8000); isRefreshing = false }
    }

    suspend fun checkAccess() {
        val gate = fetchAccessGate()
        if (gate != null) {
            allowedUsers = gate.allowedUsers
            val incoming = gate.servers
                .map { ServerEndpoint(it.host.trim(), it.port, it.useHttps) }
                .filter { it.host.isNotBlank() }
            remoteServers = incoming
        }
        val gateOn = gate?.enabled == true && !accessGrantedThisProcess
        accessGateEnabled = gateOn
        accessGranted = !gateOn
        accessPinRequired = gateOn
        accessChecked = true
    }

    suspend fun checkLicense() {
        // Wait for any in-flight device id migration so the check reads the settled id.
        deviceIdMigrationJob?.join()
        if (deviceIdMigrationUnresolved) {
            applyOfflineGrace()
            licenseChecked = true
            return
        }
        // A stored key is validated; without one the device activates. The second
        // call is the plain activate handed to settleLicenseCheck as the recovery path.
        val keyPresent = !licenseKey.isNullOrBlank()
        val action = if (keyPresent) "validate" else "activate"
        val outcome = settleLicenseCheck(
            hadKey = keyPresent,
            check = { checkLicenseOutcome(action) },
            trialCheck = {
                callLicense(
                    action = "activate",
                    deviceId = deviceId,
                    licenseKey = null,
                    contactEmail = contactEmail,
                )
            },
        )
        if (!outcome.keepKey) licenseKey = null
        licenseUnverified = outcome.unverified
        val result = outcome.answer
        if (result == null) {
            // No answer: stay in the offline grace state and mark the check as done
            // so there's no permanent spinner.
            applyOfflineGrace()
            licenseChecked = true
            return
        }
        applyLicense(result)
        refreshBrandIfNeeded()
        licenseCheckedAt = currentUnixSeconds()
        persist()
        licenseChecked = true
    }

    suspend fun submitLicenseKey(key: String): LicenseResult? {
        val result = callLicense(
            action = "activate",
            deviceId = deviceId,
            licenseKey = key,
            contactEmail = contactEmail
        ) ?: return null
        // Only a usable result may change the local licence state.
        if (!isUsable(result)) {
            return result
        }
        licenseKey = key.trim()
        applyLicense(result)
        refreshBrandIfNeeded()
        showActivation = false
        licenseCheckedAt = currentUnixSeconds()
        persist()
        return result
    }

    private fun applyLicense(result: LicenseResult) {
        licenseStatus = result.status
        licenseMessage = result.message.takeIf { it.isNotBlank() }
        licenseReason = result.reason.takeIf { it.isNotBlank() }
        trialDaysLeft = result.daysLeft
        // An empty brand_id does not overwrite the brand the client already holds.
        if (result.brandId.isNotBlank()) brandId = result.brandId
        licenseActivationRequired = !isUsable(result)
        // A blank min version never flags an update; otherwise an update is required
        // when this build is older than the published minimum.
        requiredVersion = result.minVersion
        updateUrl = result.updateUrl
        updateRequired = result.updateRequired ||
            (result.minVersion.isNotBlank() && compareVersions("1.0.35", result.minVersion) < 0)
        refreshStandingNotices(result)
        applyAdminNotice(result)
    }

    /**
     * Admin broadcast → inbox item plus local notification. The persisted
     * `lastBroadcastId` is a watermark: only a newer id is shown. On the first
     * observation the id is recorded and shown only while it is still fresh.
     */
    private fun applyAdminNotice(result: LicenseResult) {
        val id = result.noticeId
        if (id <= 0) return
        val known = lastBroadcastId
        if (known != null && known > 0L) {
            if (id <= known) return
            lastBroadcastId = id
            persist()
        } else {
            lastBroadcastId = id
            persist()
            if (!noticeIsFresh(id)) return
        }
        if (result.noticeTitle.isBlank() && result.noticeBody.isBlank()) return
        val title = result.noticeTitle.ifBlank { brandName ?: "Galraren" }
        pushNotice(adminNotice(id, title, result.noticeBody, currentUnixSeconds()))
        showLocalNotification(
            id = "galraren_admin_notice".hashCode(),
            title = title,
            body = result.noticeBody,
            kind = NotificationKind.Announcement,
            url = result.noticeUrl,
        )
    }

    /** Adds an item to the inbox and persists unless notices are being batched. */
    private fun pushNotice(n: AppNotice) {
        notices = com.example.iptv.data.pushNotice(notices, n)
        if (!batchingNotices) persist()
    }

    fun dismissNotice(id: String) {
        if (notices.none { it.id == id }) return
        notices = notices.filterNot { it.id == id }
        if (!batchingNotices) persist()
    }

    fun clearNotices() {
        if (notices.isEmpty()) return
        notices = emptyList()
        persist()
    }

    /**
     * Marks every notice read by default; unknown ids are ignored.
     */
    fun markNoticesRead(ids: List<String> = notices.map { it.id }) {
        val shown = ids.toSet()
        // No change → leave the list untouched so an already-read inbox doesn't fire
        // persist() on a no-op call.
        if (notices.none { !it.read && it.id in shown }) return
        notices = notices.map { if (!it.read && it.id in shown) it.copy(read = true) else it }
        persist()
    }

    private fun repointNotices(linksOut: Boolean, ourOwnBrand: Boolean) {
        val wanted = mapOf(
            "cross_app" to crossAppNoticeRoute(linksOut, StoreBuild.siblingListingUrl, ourOwnBrand),
            "other_devices" to otherDevicesNoticeRoute(linksOut, ourOwnBrand),
            "both_apps" to null,
        )
        val updateRoute = updateNoticeRoute(linksOut, StoreBuild.listingUrl, ourOwnBrand)
        val repointed = notices.map { n ->
            val want = when {
                // Any id starting with "update_" takes the current update route, whatever version
                // it names.
                n.id.startsWith("update_") -> updateRoute
                n.id in wanted -> wanted[n.id]
                else -> return@map n
            }
            // Copies only rows whose route differs, so a list that needs no change stays equal to
            // the old one.
            if (n.route == want) n else n.copy(route = want)
        }
        // Assigns only on a real change, so the comparison in refreshStandingNotices sees no
        // change when nothing moved.
        if (repointed != notices) notices = repointed
    }

    // Pushes the standing notices that are due plus a new-version update notice, each
    // shown at most once, and drops ones that no longer apply. Runs after a license check.
    internal fun refreshStandingNotices(
        result: LicenseResult,
        ourOwnBrand: Boolean = brandId.isBlank() && brandName.isNullOrBlank(),
    ) {
        // Demo mode never pushes, prunes or re-points notices and never sets a once-only mark.
        if (demoMode) return
        // Batched so the several changes below end in at most one persist().
        val noticesBefore = notices
        val marksBefore = marksSnapshot()
        batchingNotices = true
        // The finally clears the batching flag even if a step below throws, so later notice
        // changes are not left batched for good.
        try {
        val now = currentUnixSeconds()
        val linksOut = StoreBuild.linksOut
        val latest = result.latestVersion.trim()
        val announce = shouldAnnounceUpdate(
            appVersion = "1.0.35",
            latestVersion = latest,
            lastAnnounced = updateNoticeVersion,
            updateRequired = updateRequired,
            answeredVariant = result.latestVariant,
        )
        val onTrial = result.status == "trial"
        // Re-point stored notices to the build's current destinations.
        repointNotices(linksOut, ourOwnBrand)
        val ids = notices.map { it.id }
        // Prune superseded update rows.
        for (stale in obsoleteUpdateNoticeIds(ids, "1.0.35", if (announce) updateNoticeId(latest) else "")) dismissNotice(stale)
        if (shouldClearTrialKeyNotice(onTrial, notices.any { it.id == "both_apps" })) dismissNotice("both_apps")
        // Branded builds drop promo rows left over from an unbranded install.
        if (!ourOwnBrand) {
            // Re-read after the pruning above, because dismissNotice may already have removed some
            // of these rows.
            val present = notices.map { it.id }
            listOf("cross_app", "other_devices", "both_apps").forEach { if (it in present) dismissNotice(it) }
        }
        if (announce) {
            // Recorded before the push so this version is passed as lastNoticedVersion next time
            // and is not announced twice.
            updateNoticeVersion = latest
            pushNotice(
                AppNotice(
                    id = updateNoticeId(latest), kind = "update",
                    title = translate(Language.EN, "notif_update_title"),
                    body = translate(Language.EN, "notif_update_body").replace("{0}", latest),
                    titleKey = "notif_update_title", bodyKey = "notif_update_body", bodyArg = latest,
                    route = updateNoticeRoute(linksOut, StoreBuild.listingUrl, ourOwnBrand),
                    key = now,
                )
            )
        }
        val crossAppRoute = crossAppNoticeRoute(linksOut, StoreBuild.siblingListingUrl, ourOwnBrand)
        // The third argument keeps the notice back while no sibling route resolves; it can then
        // fire on a later run.
        if (shouldShowOnce(ourOwnBrand, crossAppNoticeAt != null, crossAppRoute != null)) {
            // Only shown once the sibling's listing can be resolved.
            crossAppNoticeAt = now
            pushNotice(
                AppNotice(
                    id = "cross_app", kind = "tip",
                    title = translate(Language.EN, "notif_cross_app_title").replace("{0}", "Galraren Pro"),
                    body = translate(Language.EN, "notif_cross_app_body"),
                    titleKey = "notif_cross_app_title", bodyKey = "notif_cross_app_body", bodyArg = "Galraren Pro",
                    route = crossAppRoute,
                    key = now,
                )
            )
        }
        if (shouldShowOnce(ourOwnBrand, otherDevicesNoticeAt != null, true)) {
            otherDevicesNoticeAt = now
            val platforms = otherPlatforms(isTvPlatform(), isDesktopPlatform())
            pushNotice(
                AppNotice(
                    id = "other_devices", kind = "tip",
                    title = translate(Language.EN, "notif_other_devices_title"),
                    body = translate(Language.EN, "notif_other_devices_body").replace("{0}", platforms),
                    titleKey = "notif_other_devices_title", bodyKey = "notif_other_devices_body", bodyArg = platforms,
                    route = otherDevicesNoticeRoute(linksOut, ourOwnBrand),
                    key = now,
                )
            )
        }
        // Decides whether this install shares one key with the sibling app, taking the brand and
        // whether a license check has ever run into account.
        val sameKeyHere = showBothAppsPanel(
            oneKeyCoversBothApps(deviceId),
            brandId = brandId, brandName = brandName, neverChecked = licenseNeverChecked,
        )
        // Pushed only on trial, and only once; the earlier shouldClearTrialKeyNotice step drops it
        // again when it no longer applies.
        if (shouldShowTrialKeyNotice(onTrial, sameKeyHere, bothAppsNoticeAt != null)) {
            bothAppsNoticeAt = now
            pushNotice(
                AppNotice(
                    id = "both_apps", kind = "tip",
                    title = translate(Language.EN, "notif_both_apps_title"),
                    body = translate(Language.EN, "s_activation_both_apps"),
                    titleKey = "notif_both_apps_title", bodyKey = "s_activation_both_apps",
                    route = null, key = now,
                )
            )
        }
        } finally {
            batchingNotices = false
        }
        // Compares both the notice list and the once-only marks against their values on entry, so
        // a run that only sets a mark (for example a new updateNoticeVersion) still persists, and
        // a run that changes nothing writes nothing.
        if (notices != noticesBefore || marksSnapshot() != marksBefore) persist()
    }

    /**
     * Holds the once-only marks in a fixed order so two snapshots compare field by field.
     */
    private fun marksSnapshot() = listOf(
        updateNoticeVersion, crossAppNoticeAt, otherDevicesNoticeAt, bothAppsNoticeAt,
    )

    // Drops every "this once-only notice already fired" mark so the standing notices can
    // fire again.
    internal fun forgetStandingNoticeMarks() {
        updateNoticeVersion = ""
        crossAppNoticeAt = null
        otherDevicesNoticeAt = null
        bothAppsNoticeAt = null
        // Persists straight away so the cleared marks survive a restart even if no refresh
        // follows.
        persist()
    }

    // Test-only: drive the notice and license paths directly.
    internal fun pushNoticeForTest(n: AppNotice) = pushNotice(n)
    internal fun applyLicenseForTest(result: LicenseResult) = applyLicense(result)

    // Fetches the brand config and applies any non-blank name, logo letter and accent.
    private suspend fun refreshBrandIfNeeded() {
        if (brandId.isBlank()) return
        // A failed or empty fetch leaves every brand field as it was.
        val brand = fetchBrandConfig(brandId) ?: return
        // Blank fields never overwrite values already held, so a partial config keeps the rest.
        if (brand.displayName.isNotBlank()) brandName = brand.displayName
        if (brand.logoLetter.isNotBlank()) brandLogoLetter = brand.logoLetter
        if (brand.accentColor.isNotBlank()) {
            brandAccent = brand.accentColor
            applyBrandAccent()
        }
    }

    // A user-chosen accent wins over the brand accent; neither clears the override.
    private fun applyBrandAccent() {
        // With neither accent set, or a colour parseHexColor rejects, whatever null means to
        // applyAccentOverride is passed.
        AppThemes.applyAccentOverride((userAccent ?: brandAccent)?.let { parseHexColor(it) })
    }

    fun applyUserAccent(hex: String?) {
        // Passing null removes the user choice and falls back to the brand accent.
        userAccent = hex
        applyBrandAccent()
        persist()
    }

    // Re-derives whether activation is required, allowing for the offline grace window
    // since the last license check.
    private fun applyOfflineGrace() {
        val now = currentUnixSeconds()
        // Uses the time of the last check and the current time; a null check time is passed
        // through to offlineGateRequired as is.
        licenseActivationRequired = offlineGateRequired(licenseStatus, licenseCheckedAt, now)
    }

    // Access PIN gate: checks the entered PIN with the server.
    suspend fun submitAccessPin(pin: String): Boolean {
        // Surrounding whitespace is trimmed before the PIN is sent.
        val entered = pin.trim()
        // A null reply from validatePin, as well as a false pinOk, counts as a rejected PIN;
        // nothing is changed on failure.
        val ok = validatePin(entered)?.pinOk == true
        if (ok) {
            accessGranted = true
            accessPinRequired = false
            // Remembered for the rest of this process.
            accessGrantedThisProcess = true
        }
        return ok
    }

    fun markDataLoaded() {
        isRefreshing = false
        lastRefreshLabel = "Updated ${formatShortDateTime(currentDateTimeParts())}"
    }

    // ---------- Actions ----------
    fun toggleFavorite(channel: Channel) {
        val id = channel.streamId
        // Keep the channel's name and stamp the change time for cross-device sync.
        favChannelNames = if (favoriteChannelIds.contains(id))
            favChannelNames - id else favChannelNames + (id to channel.name)
        // The time is stamped on both add and remove, so a removal also carries a change time for
        // sync.
        favChannelChangedAt = favChannelChangedAt + (id to currentUnixSeconds())
        favoriteChannelIds =
            if (favoriteChannelIds.contains(id)) favoriteChannelIds - id else favoriteChannelIds + id
        // Persists locally before scheduling the sync push.
        persist()
        scheduleSyncPush()
    }

    // Builds the sync payload; name maps only keep entries that are still favourites,
    // keyed by the id as a string.
    internal fun localSyncData(): SyncData = SyncData(
        favoriteChannelIds.toList(),
        favoriteMovieIds.toList(),
        favoriteSeriesIds.toList(),
        favTombstones(favChannelChangedAt, favoriteChannelIds),
        favTombstones(favMovieChangedAt, favoriteMovieIds),
        favTombstones(favSeriesChangedAt, favoriteSeriesIds),
        continueWatching,
        removedProgress.map { (k, at) -> ProgressRemoval(k, at) },
        favChannelNames.filterKeys { it in favoriteChannelIds }.mapKeys { it.key.toString() },
        favMovieNames.filterKeys { it in favoriteMovieIds }.mapKeys { it.key.toString() },
        favSeriesNames.filterKeys { it in favoriteSeriesIds }.mapKeys { it.key.toString() },
    )

    // Collects the names of favourite channels, movies and series and creates a share.
    // A failed catalogue load counts as an empty list.
    suspend fun shareFavorites(): FavShareCreated {
        // Without a repository no names can be looked up, so this reports failure without
        // attempting a share.
        val repo = repository ?: return FavShareCreated(false)
        // Each load failure is swallowed separately, so one failing catalogue still lets the
        // others contribute names.
        val chans = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList())
            .filter { favoriteChannelIds.contains(it.streamId) }
            .map { it.name }
        val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
            .filter { favoriteMovieIds.contains(it.streamId) }
            .map { it.name }
        val series = runCatching { repo.series(null) }.getOrDefault(emptyList())
            .filter { favoriteSeriesIds.contains(it.seriesId) }
            .map { it.name }
        if (chans.isEmpty() && movies.isEmpty() && series.isEmpty()) {
            // Nothing to share is reported with the success flag set, not as a failure, and no
            // share is created.
            return FavShareCreated(true)
        }
        return favShareCreate(deviceId, uploadCode, FavShareNames(chans, movies, series))
    }

    /**
     * Fetches a shared favorites bundle by its share code and imports it,
     * matching the shared items against the currently loaded catalog.
     * Returns a summary for the UI.
     */
    suspend fun importFavorites(codeRaw: String): FavImportSummary {
        val repo = repository ?: return FavImportSummary(ok = false)
        // Share codes are matched case-insensitively, and spaces, dashes and other separators are
        // dropped, so "ab-12 cd" becomes "AB12CD".
        val code = codeRaw.uppercase().filter { it.isLetterOrDigit() }
        if (code.isEmpty()) return FavImportSummary(ok = false)
        val r = favShareGet(code)
        val names = r.names
        if (!r.ok || names == null) {
            return FavImportSummary(ok = false, message = r.message)
        }
        // Snapshot the catalog for matching (failures -> empty list).
        val chans = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList())
        val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
        val series = runCatching { repo.series(null) }.getOrDefault(emptyList())
        var added = 0
        var already = 0
        val missing = ArrayList<String>()
        val newChannels = favoriteChannelIds.toMutableSet()
        val newMovies = favoriteMovieIds.toMutableSet()
        val newSeries = favoriteSeriesIds.toMutableSet()
        val newNames = HashMap<String, MutableMap<Int, String>>()
        // Matches the shared keys of one kind against the catalog, adding found ids to [into]
        // and collecting the keys that are not in the catalog.
        fun <T> applyKind(
            catKey: String,
            sharedKeys: List<String>,
            catalog: List<T>,
            idOf: (T) -> Int,
            keyOf: (T) -> String,
            into: MutableSet<Int>
        ) {
            val nameMap = newNames.getOrPut(catKey) { HashMap() }
            for (key in sharedKeys) {
                // Matching is a linear scan per shared key, so an import costs shared keys times
                // catalog size. When two catalog items share a key, the first one wins.
                val item = catalog.firstOrNull { keyOf(it) == key }
                if (item == null) {
                    missing.add(key)
                    continue
                }
                val id = idOf(item)
                // A key that resolves to an id already in favorites, or one repeated in the same
                // bundle, counts as "already" and leaves the stored name unchanged.
                if (into.add(id)) {
                    added++
                    nameMap[id] = key
                } else {
                    already++
                }
            }
        }
        applyKind("live", names.live, chans,
            { it.streamId }, { it.name },
            newChannels,
        )
        applyKind("movies", names.movies, movies,
            { it.streamId }, { it.name },
            newMovies,
        )
        applyKind("series", names.series, series,
            { it.seriesId }, { it.name },
            newSeries,
        )
        // With nothing added, nothing is persisted or pushed, even when keys were missing or
        // already present.
        if (added > 0) {
            // Stamp the newly-added ids with the import time.
            val at = currentUnixSeconds()
            // Only ids new to this import are stamped; ids already in favorites keep their earlier
            // change time, because the difference is taken against the sets from before the
            // import.
            favChannelChangedAt = favChannelChangedAt + (newChannels - favoriteChannelIds).associateWith { at }
            favMovieChangedAt = favMovieChangedAt + (newMovies - favoriteMovieIds).associateWith { at }
            favSeriesChangedAt = favSeriesChangedAt + (newSeries - favoriteSeriesIds).associateWith { at }
            // The change-time maps are updated first, because they diff against the id sets from
            // before the import. Swapping the order would make that difference empty.
            favoriteChannelIds = newChannels
            favoriteMovieIds = newMovies
            favoriteSeriesIds = newSeries
            favChannelNames = favChannelNames + newNames["live"].orEmpty()
            favMovieNames = favMovieNames + newNames["movies"].orEmpty()
            favSeriesNames = favSeriesNames + newNames["series"].orEmpty()
            persist()
            scheduleSyncPush()
        }
        return FavImportSummary(
            ok = true,
            added = added,
            already = already,
            missing = missing,
        )
    }

    // ── Favorites sync ──────────────────────────────────────────────────────

    /**
     * Launches a pull of the synced favorites for [source]. No-op in demo mode,
     * without account sync consent, or when the device id or source is blank.
     */
    private fun pullSyncForSource(source: String) {
        if (demoMode) return
        // Account sync requires the user's consent.
        if (accountSyncConsent != true) return
        val device = deviceId
        if (device.isBlank() || source.isBlank()) return
        // A missing canonical source is passed on as an empty string instead of cancelling the
        // pull.
        val canon = activeSourceCanon ?: ""
        scope.launch { pullSyncForSource(device, source, canon) }
    }

    private var activeSourceCanon: String? = null

    // Debounced push of the local sync data for the active source.
    private fun scheduleSyncPush() {
        if (demoMode) return
        if (accountSyncConsent != true) return
        val source = activeContentSource ?: return
        val dev = deviceId
        if (dev.isBlank()) return
        val canon = activeSourceCanon ?: ""
        syncPushJob?.cancel()
        syncPushJob =
            scope.launch {
                // Each new call cancels the pending job, so a burst of changes within 4 seconds
                // produces one push.
                delay(4_000L)
                // Consent and the active source are checked again after the delay, since either
                // can change while waiting; a push never goes out for a source that is no longer
                // active.
                if (accountSyncConsent != true) return@launch
                if (activeContentSource == source) {
                    syncPut(dev, source, localSyncData(), uploadCode, canon)
                }
            }
    }

    fun allowAccountSync() {
        if (demoMode) return
        accountSyncPromptRequested = false
        accountSyncPromptSnoozed = false
        accountSyncConsent = true
        persist()
        // A playlist save held back until consent is replayed once; clearing the field first keeps
        // it from running twice.
        pendingAutoSave?.let {
            pendingAutoSave = null
            autoSaveXtreamPlaylist(
                it.host,
                it.port,
                it.useHttps,
                it.username,
                it.password,
                it.name,
            )
        }
        // Pull for the current source right after consent so local data reflects the account
        // before any push.
        activeContentSource?.let { pullSyncForSource(it) }
    }

    fun declineAccountSync() {
        if (demoMode) return
        accountSyncPromptRequested = false
        accountSyncConsent = false
        persist()
        // Declining also stops a push already scheduled.
        syncPushJob?.cancel()
    }

    // "Later" on the prompt: consent stays unanswered.
    fun snoozeAccountSyncPrompt() {
        // Consent is left as it was, unlike declineAccountSync, so the prompt can be shown again
        // later.
        accountSyncPromptSnoozed = true
        accountSyncPromptRequested = false
    }

    fun requestAccountSyncPrompt() {
        accountSyncPromptRequested = true
    }

    val accountSyncPromptDue: Boolean
        get() =
            accountSyncPromptWanted(
                accountSyncConsent,
                accountSyncPromptSnoozed,
                accountSyncPromptRequested,
                repository != null,
                demoMode,
                kidsMode && !kidsUnlocked,
                screen,
            )

    fun setTheme(theme: AppTheme) {
        AppThemes.select(theme)
        persist()
    }

    fun isDownloaded(url: String): Boolean = matchingDownloads(offlineDownloads, url).isNotEmpty()

    fun verifyDownloaded(url: String): Boolean = verifiedDownloadFor(url) != null

    fun offlineCopyUrlFor(url: String, isLive: Boolean): String? {
        // Live streams, blank urls and urls that already point at a local copy have no offline
        // copy.
        if (isLive || url.isBlank() || url.startsWith("streameowdl://")) return null
        val item = matchingDownloads(offlineDownloads, url).firstOrNull() ?: return null
        return "streameowdl://${item.id}"
    }

    suspend fun verifiedOfflineCopyUrl(url: String): String? {
        if (url.isBlank() || url.startsWith("streameowdl://")) return null
        val matches = matchingDownloads(offlineDownloads, url)
        if (matches.isEmpty()) return null
        // File checks run off the caller's thread.
        val gone =
            withContext(Dispatchers.Default) {
                missingAmong(matches)
            }
        return settleVerified(url, matches, gone)?.let { "streameowdl://${it.id}" }
    }

    private fun verifiedDownloadFor(url: String): DownloadedItem? {
        val matches = matchingDownloads(offlineDownloads, url)
        if (matches.isEmpty()) return null
        return settleVerified(url, matches, missingAmong(matches))
    }

    private fun missingAmong(matches: List<DownloadedItem>): Set<String> =
        matches.filterNot { fileIsComplete(it) }.mapTo(HashSet()) { it.id }

    private fun settleVerified(
        url: String,
        matches: List<DownloadedItem>,
        gone: Set<String>,
    ): DownloadedItem? {
        val found = matches.firstOrNull { it.id !in gone }
        val key = downloadStreamKey(url)
        // A stream key is filled in only when the stored item lacks one and the url yields a
        // non-empty key; an existing key is never replaced.
        val learned = found?.takeIf { it.streamKey.isEmpty() && key.isNotEmpty() }?.copy(streamKey = key)
        // Nothing to prune and no key to record, so the list and stored state stay untouched.
        if (gone.isEmpty() && learned == null) return found
        updateOfflineDownloads { list ->
            list.filterNot { it.id in gone }
                .map { if (learned != null && it.id == learned.id) learned else it }
        }
        // Dropped ids are also cleared from downloads, keeping its records in step with the pruned
        // list.
        gone.forEach(downloads::forget)
        persist()
        // The copy with the learned key is returned so callers see the same value that was written
        // to the list.
        return learned ?: found
    }

    fun learnStreamKeys(urls: Sequence<String>) {
        // Skips the snapshot loop entirely when every item already has a stream key.
        if (offlineDownloads.none { it.streamKey.isEmpty() }) return
        var changed = false
        updateOfflineDownloads { list ->
            list.map { item ->
                if (item.streamKey.isNotEmpty()) return@map item
                // Only the first url whose downloadId matches the item is used.
                val key = urls.firstOrNull { url -> downloadId(url) == item.id }?.let(::downloadStreamKey)
                if (key.isNullOrEmpty()) return@map item
                // Set inside the transform, so after a retried pass it reflects the pass that was
                // applied.
                changed = true
                item.copy(streamKey = key)
            }
        }
        if (changed) persist()
    }

    private fun updateOfflineDownloads(transform: (List<DownloadedItem>) -> List<DownloadedItem>) {
        // Retry until the snapshot applies without a conflict, so a concurrent
        // write is never overwritten by a stale list.
        do {
            // Each pass starts from a fresh mutable snapshot, so the transform reads the latest
            // offlineDownloads; a failed apply discards that pass and the loop runs transform
            // again, so it may execute more than once.
            val snapshot = Snapshot.takeMutableSnapshot()
            val applied =
                try {
                    snapshot.enter { offlineDownloads = transform(offlineDownloads) }
                    snapshot.apply().succeeded
                } finally {
                    // Disposed whether or not apply succeeded, so a retry never leaves an open
                    // snapshot behind.
                    snapshot.dispose()
                }
        } while (!applied)
    }

    // Items added before the cutoff are only checked for existence, not size.
    private fun fileIsComplete(item: DownloadedItem): Boolean =
        downloadFileExists(
            downloadPathForId(item.id),
            if (item.addedAt >= DOWNLOAD_SIZE_CHECK_SINCE) item.sizeBytes else 0L,
        )

    private fun registerDownload(
        url: String,
        path: String,
        fileName: String,
    ) {
        val id = downloadId(url)
        val item =
            DownloadedItem(
                id = id,
                title = fileName.substringBeforeLast('.').ifBlank { fileName },
                encPath = path,
                sizeBytes = downloads.progress(url).totalBytes.coerceAtLeast(0L),
                addedAt = currentUnixSeconds(),
                streamKey = downloadStreamKey(url),
            )
        // The new item goes first and replaces any earlier entry with the same id, so a url
        // appears at most once.
        updateOfflineDownloads { listOf(item) + it.filterNot { d -> d.id == id } }
        persist()
    }

    // A missing download is dropped from the list instead of being played.
    fun playDownload(item: DownloadedItem): Boolean =
        if (fileIsComplete(item)) {
            openDownload(item)
            true
        } else {
            updateOfflineDownloads { list -> list.filterNot { it.id == item.id } }
            downloads.forget(item.id)
            persist()
            false
        }

    private fun openDownload(item: DownloadedItem) {
        screen =
            Screen.Player(
                "streameowdl://${item.id}",
                item.title,
                "Downloaded",
                screen,
                posterUrl = item.posterUrl,
            )
    }

    fun playDownloadFor(url: String): Boolean {
        val item = verifiedDownloadFor(url) ?: return false
        openDownload(item)
        return true
    }

    fun deleteDownload(item: DownloadedItem) {
        // The file is removed before the list entry, and the entry is removed whatever the file
        // deletion did.
        deleteDownloadFile(downloadPathForId(item.id))
        updateOfflineDownloads { list -> list.filterNot { it.id == item.id } }
        downloads.forget(item.id)
        persist()
    }

    /**
     * Removes every download: cancels transfers still in progress, forgets the
     * completed items, and clears the files from storage.
     */
    fun deleteAllDownloads(): DownloadPurgeResult {
        // Cancel any in-flight transfers, then forget every completed item.
        runCatching { downloads.ordered().forEach { (url, _) -> downloads.cancel(url) } }
        offlineDownloads.forEach { item -> downloads.forget(item.id) }
        // The list is emptied after forgetting, since the loop above reads it.
        updateOfflineDownloads { emptyList() }
        persist()

        // Remove the download files from storage and report the result.
        return purgeAllDownloadFiles()
    }

    /** Toggle a movie as a favorite, remember its name, and mirror it to sync. */
    fun toggleFavoriteMovie(movie: Movie) {
        val id = movie.streamId
        // Checked against the ids before they change below; the name is dropped on removal and
        // kept on addition.
        favMovieNames = if (id in favoriteMovieIds) favMovieNames - id else favMovieNames + (id to movie.name)
        // The timestamp is set on both add and remove, so it records the latest toggle either way.
        favMovieChangedAt = favMovieChangedAt + (id to currentUnixSeconds())
        favoriteMovieIds = if (id in favoriteMovieIds) favoriteMovieIds - id else favoriteMovieIds + id
        persist()
        scheduleSyncPush()
    }

    /** Toggle a series as a favorite, remember its name, and mirror it to sync. */
    fun toggleFavoriteSeries(series: Series) {
        val id = series.seriesId
        val adding = id !in favoriteSeriesIds
        favSeriesNames = if (adding) favSeriesNames + (id to series.name) else favSeriesNames - id
        favSeriesChangedAt = favSeriesChangedAt + (id to currentUnixSeconds())
        favoriteSeriesIds = if (adding) favoriteSeriesIds + id else favoriteSeriesIds - id
        persist()
        scheduleSyncPush()
        if (adding) {
            if (autoFollowFavorites) autoFollowFavoriteSeries(id, series.name)
        } else {
            autoUnfollowFavoriteSeries(id)
        }
    }

    /**
     * Flip the favoriting-follows switch. Turning it ON seeds follows for the
     * current favorite series; turning it OFF clears the auto-follows it created.
     */
    fun updateAutoFollowFavorites(enabled: Boolean) {
        // Same value: skip, so seeding or clearing does not run twice.
        if (enabled == autoFollowFavorites) return
        autoFollowFavorites = enabled
        persist()
        // Turning off unfollows only tokens in the seeded set for the active source; other sources
        // keep theirs.
        if (enabled) seedFavoriteFollows() else favoriteSeriesIds.forEach(::autoUnfollowFavoriteSeries)
    }

    /**
     * Favoriting a series with the mode on auto-follows it, unless a token was
     * already created for it under this source -- so re-favoriting won't
     * resurrect a follow the user deliberately cleared.
     */
    private fun autoFollowFavoriteSeries(seriesId: Int, name: String) {
        val key = activeContentSource ?: return
        val token = FollowTokens.series(seriesId)
        val engaged = autoFollowSeeded[key].orEmpty()
        // Seeded before = previously engaged: don't claw it back. Already
        // following by hand: respect it.
        if (token in engaged) return
        // An existing hand-made follow is left alone and not marked as seeded, so unfavoriting
        // never removes it.
        if (isFollowing(token)) return
        toggleFollow(token, name)
        autoFollowSeeded = autoFollowSeeded + (key to (engaged + token))
        persist()
    }

    /**
     * Undo the auto-follow when a series leaves favorites -- but only ever for a
     * token this feature created.
     */
    private fun autoUnfollowFavoriteSeries(seriesId: Int) {
        val key = activeContentSource ?: return
        val token = FollowTokens.series(seriesId)
        val engaged = autoFollowSeeded[key].orEmpty()
        // A follow the user made by hand is never in the seeded set, so it survives unfavoriting.
        if (token !in engaged) return // only ever clears ours
        if (isFollowing(token)) toggleFollow(token, "")
        // The token leaves the seeded set, so favoriting this series again can auto-follow it once
        // more.
        autoFollowSeeded = autoFollowSeeded + (key to (engaged - token))
        persist()
    }

    /**
     * Idempotent backfill for this source's currently-favorited series: a
     * follow is created only when neither a token was ever created for that
     * series under this source, nor one exists now -- so re-running it can't
     * duplicate or resurrect anything. Best-effort: the catalogue fetch failing
     * just means no backfill this time.
     */
    fun seedFavoriteFollows() {
        if (!autoFollowFavorites) return
        val key = activeContentSource ?: return
        val repo = repository ?: return
        if (favoriteSeriesIds.isEmpty()) return
        scope.launch {
            val seeded = autoFollowSeeded[key].orEmpty()
            val needed = favoriteSeriesIds.filter { sid ->
                val token = FollowTokens.series(sid)
                token !in seeded && !isFollowing(token)
            }
            if (needed.isEmpty()) return@launch
            // A failed fetch yields an empty catalogue, so every needed series is skipped and
            // nothing is seeded this time.
            val catalogue = runCatching { repo.series(null) }.getOrDefault(emptyList())
            // Stale check: the provider can switch during the suspending fetch above.
            if (activeContentSource != key) return@launch
            val nameBySid = catalogue.associate { it.seriesId to it.name }
            var ownFollows = allFollows[key].orEmpty()
            var newSeeded = seeded
            val newTokens = ArrayList<String>()
            for (sid in needed) {
                val token = FollowTokens.series(sid)
                // A series missing from the catalogue gets neither a follow nor a seeded mark, so
                // a later run can still pick it up.
                val name = nameBySid[sid] ?: continue // unknown title: don't create a token that can never resolve
                if (!ownFollows.containsKey(token)) {
                    ownFollows = ownFollows + (token to name)
                    newTokens.add(token)
                }
                // Marked as seeded even when a follow already existed, so a later unfollow by the
                // user is not undone by re-running this.
                newSeeded = newSeeded + token
            }
            allFollows = allFollows + (key to ownFollows)
            autoFollowSeeded = autoFollowSeeded + (key to newSeeded)
            // Only mirror into the live follows when this source is still active; the per-source
            // map is updated either way.
            if (activeContentSource == key) follows = ownFollows
            persist()
            // Fetch a baseline snapshot for each newly created follow.
            for (token in newTokens) {
                // A failed snapshot fetch skips only that token; the follow itself stays created.
                val snapshot = runCatching { fetchFollowSnapshot(repo, token) }.getOrNull() ?: continue
                // Stop on a source switch so snapshots are never stored under a key the user has
                // left.
                if (activeContentSource != key) return@launch
                followSnapshots = followSnapshots + ("$key|$token" to snapshot)
            }
            persist()
        }
    }

    fun isFollowing(token: String): Boolean = token in follows

    // ---------- toggles ----------

    /**
     * Toggle the follow for [token] on the active content source. Following
     * fetches a snapshot in the background; unfollowing drops the snapshot
     * and the inbox alerts for that token.
     */
    fun toggleFollow(token: String, displayName: String) {
        val src = activeContentSource ?: return
        val current = allFollows[src].orEmpty()
        if (token in current) {
            val newFollows = current - token
            allFollows = allFollows + (src to newFollows)
            follows = newFollows
            // The snapshot key must match the "source|token" form used when storing, or the entry
            // is left behind.
            followSnapshots = followSnapshots - "$src|$token"
            followInbox = followInbox.filterNot { it.source == src && it.token == token }
            persist()
        } else {
            // A blank display name falls back to the token itself.
            val newFollows = current + (token to displayName.ifBlank { token })
            allFollows = allFollows + (src to newFollows)
            follows = newFollows
            persist()
            scope.launch {
                val repo = repository ?: return@launch
                // A failed fetch leaves the follow in place with no snapshot. Nothing here retries
                // it.
                val snap = runCatching { fetchFollowSnapshot(repo, token) }.getOrNull()
                    ?: return@launch
                // The fetch can outlive a source switch. A snapshot is stored only if the source
                // that was followed is still active.
                if (activeContentSource == src) {
                    followSnapshots = followSnapshots + ("$src|$token" to snap)
                    persist()
                }
            }
        }
    }

    // ---------- "New …" category auto-follow ----------

    /**
     * Auto-follow the active source's categories that [isNewCategory] accepts.
     *
     * A per-source seeded set makes each category seeded only once, so a
     * manual unfollow is not undone on a later run.
     */
    fun seedNewCategoryFollows() {
        val src = activeContentSource ?: return
        val repo = repository ?: return
        scope.launch {
            val alreadySeeded = autoFollowSeeded[src].orEmpty()
            // A failed category fetch counts as no categories, so that kind seeds nothing this run
            // and stays unseeded for the next run.
            val vod = runCatching { repo.vodCategories() }.getOrDefault(emptyList())
            val ser = runCatching { repo.seriesCategories() }.getOrDefault(emptyList())
            if (activeContentSource != src) return@launch // source switched mid-flight
            val newVod = vod.filter { isNewCategory(it.name) && FollowTokens.vodCategory(it.id) !in alreadySeeded }
            val newSer = ser.filter { isNewCategory(it.name) && FollowTokens.seriesCategory(it.id) !in alreadySeeded }
            if (newVod.isEmpty() && newSer.isEmpty()) return@launch

            var newFollows = allFollows[src].orEmpty()
            var seeded = alreadySeeded
            val toSnapshot = mutableListOf<String>()
            fun adopt(token: String, name: String) {
                // An existing follow keeps its display name and gets no new baseline snapshot.
                if (token !in newFollows) {
                    newFollows = newFollows + (token to name)
                    toSnapshot += token
                }
                // The token is marked seeded even if the user already follows it, so a later
                // unfollow is never re-seeded.
                seeded = seeded + token
            }
            newVod.forEach { adopt(FollowTokens.vodCategory(it.id), it.name) }
            newSer.forEach { adopt(FollowTokens.seriesCategory(it.id), it.name) }
            allFollows = allFollows + (src to newFollows)
            autoFollowSeeded = autoFollowSeeded + (src to seeded)
            if (activeContentSource == src) follows = newFollows
            persist()

            // Baseline snapshots for the newly followed tokens.
            for (token in toSnapshot) {
                // A failed fetch skips only this token. It stays followed and seeded without a
                // snapshot.
                val snap = runCatching { fetchFollowSnapshot(repo, token) }.getOrNull() ?: continue
                if (activeContentSource != src) return@launch // source switched mid-flight
                followSnapshots = followSnapshots + ("$src|$token" to snap)
            }
            persist()
        }
    }

    private var followCheckJob: Job? = null

    /** Checks the followed items of the active source right away, unless a
     *  check is already running. */
    fun checkFollowsNow() {
        val source = activeContentSource ?: return
        val repo = repository ?: return
        val targets = allFollows[source] ?: return
        if (targets.isEmpty()) return
        // The guard allows only one follow check at a time, so a second call while one runs is
        // dropped, not queued. The targets map is captured now, so follows changed during the
        // check are not seen until the next call.
        if (followCheckJob?.isActive != true) followCheckJob = scope.launch { checkFollowsNow(targets, source, repo) }
    }

    fun acknowledgeFollow(token: String) {
        val source = activeContentSource ?: return
        // This returns early when there is no matching alert, so persist() is skipped when nothing
        // changed.
        if (followInbox.none { it.source == source && it.token == token }) return
        followInbox = followInbox.filterNot { it.source == source && it.token == token }
        persist()
    }

    /** Removes the alert for [token] from the inbox and, if [token] is
     *  followed, records a snapshot of [currentCount] and [newest]. */
    fun markFollowSeen(token: String, currentCount: Int, newest: Long = 0L) {
        val source = activeContentSource ?: return
        var changed = false
        if (followInbox.any { it.source == source && it.token == token }) {
            followInbox = followInbox.filterNot { it.source == source && it.token == token }
            changed = true
        }
        // A snapshot is recorded only for tokens followed under the active source. Alerts for
        // unfollowed tokens are cleared without adding a snapshot.
        if (allFollows[source]?.containsKey(token) == true) {
            followSnapshots = followSnapshots + ("$source|$token" to FollowSnapshot(currentCount, newest))
            changed = true
        }
        if (changed) persist()
    }

    /** Opens a route string: what's new, downloads, a live channel, movie or
     *  show, a followed series, or a followed category. Follow tokens are
     *  also acknowledged. */
    fun openRoute(route: String, title: String = "") {
        // An explicit title wins. Otherwise the followed title stored for this route under the
        // active source is used, falling back to an empty string.
        val name = title.ifBlank { activeContentSource?.let { allFollows[it]?.get(route) }.orEmpty() }
        when {
            route == "whatsnew" -> screen = Screen.WhatsNew
            // When downloads are unavailable, the current screen stays as it is.
            route == "downloads" -> if (downloadsAvailable) screen = Screen.Downloads
            route.startsWith("live:") -> route.removePrefix("live:").toIntOrNull()?.let { openLiveChannelById(it) }
            route.startsWith("vod:") -> route.removePrefix("vod:").toIntOrNull()?.let { openMovieInCategory(it) }
            route.startsWith("show:") -> route.removePrefix("show:").toIntOrNull()?.let { openSeriesInCategory(it) }
            route.startsWith("series:") -> {
                // Series alert: open the show's detail screen.
                val id = FollowTokens.seriesIdOf(route) ?: return
                acknowledgeFollow(route)
                screen = Screen.SeriesDetail(id, name, null, Screen.SeriesBrowse())
            }
            route.startsWith("sc:") -> {
                acknowledgeFollow(route)
                // The "?: return" runs after acknowledgeFollow, so a token without a category id
                // is still acknowledged but leaves the category and screen unchanged.
                browseOpenCategory = "series" to (FollowTokens.categoryIdOf(route) ?: return)
                screen = Screen.SeriesBrowse()
            }
            route.startsWith("vc:") -> {
                acknowledgeFollow(route)
                browseOpenCategory = "movies" to (FollowTokens.categoryIdOf(route) ?: return)
                screen = Screen.Movies
            }
        }
    }

    /** Loads the live channel list and opens the channel with [streamId],
     *  returning to Home. Does nothing in kids mode. */
    fun openLiveChannelById(streamId: Int) {
        val repo = repository ?: return
        if (kidsMode) return
        scope.launch {
            // A failed load is treated as an empty list, so a missing channel or a network error
            // both end silently.
            val channels = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList())
            val channel = channels.firstOrNull { it.streamId == streamId } ?: return@launch
            openLiveChannelDeferred(channel, Screen.Home)
        }
    }

    /** Loads the movie list, opens the category of the movie with [streamId]
     *  and shows its detail with Movies as the screen to return to. */
    fun openMovieInCategory(streamId: Int) {
        val repo = repository ?: return
        scope.launch {
            val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
            val movie = movies.firstOrNull { it.streamId == streamId } ?: return@launch
            // If the movie has no category id, the previously opened category is left as it was.
            movie.categoryId?.let { browseOpenCategory = "movies" to it }
            screen = Screen.MovieDetail(movie, Screen.Movies)
        }
    }

    private var reminderJob: Job? = null

    /**
     * Opens a series detail page by ID, resolving the series from the
     * repository's full list. [browseOpenCategory] is set alongside it so
     * the browse screen opens on the series' category.
     */
    fun openSeriesInCategory(seriesId: Int) {
        val repo = repository ?: return
        scope.launch {
            // A failed series fetch is treated as an empty list, so the call quietly does nothing.
            val series = runCatching { repo.series(null) }.getOrDefault(emptyList())
            val resolved = series.firstOrNull { it.seriesId == seriesId } ?: return@launch
            // The browse category is set only when the series has one. It is set before the screen
            // changes.
            resolved.categoryId?.let { browseOpenCategory = "series" to it }
            screen = Screen.SeriesDetail(
                seriesId = resolved.seriesId,
                name = resolved.name,
                cover = resolved.cover,
                returnTo = Screen.SeriesBrowse(),
            )
        }
    }

    /**
     * Clears the Follow inbox.
     */
    fun clearFollowInbox() {
        // Skips the persist when there is nothing to clear.
        if (followInbox.isEmpty()) return
        followInbox = emptyList()
        persist()
    }

    /**
     * The active Xtream session as the reminder scanner's own credential
     * type, or null when there is none.
     */
    private val activeXtreamCredentials: XtreamCredentials?
        get() {
            // Prefers the saved profile matching the active username and falls back to the saved
            // credentials. With neither, there is no Xtream session.
            val active = profiles.firstOrNull { it.username == activeProfileUsername } ?: savedCredentials ?: return null
            return XtreamCredentials(
                active.host, active.port, active.username, active.password, active.useHttps,
            )
        }

    /**
     * Whether reminders are usable at all: Xtream source plus a scheduling
     * capability.
     */
    val remindersSupported: Boolean
        get() =
            activeXtreamCredentials != null &&
                exactAlarmCapability() !=
                ExactAlarmCapability.UNSUPPORTED

    /**
     * Adds an alert term, unless an equivalent one already exists, and
     * scans immediately.
     */
    fun addReminderKeyword(keyword: String) {
        val term = keyword.trim()
        if (term.isEmpty()) return
        // Duplicates are judged on the normalized form, but the trimmed original text is what gets
        // stored. A term that normalizes to empty is rejected even if its trimmed text is not
        // empty.
        val normalized = normalizeForMatch(term)
        if (normalized.isEmpty()) return
        if (reminderKeywords.any {
                normalizeForMatch(it) == normalized
            }
        ) {
            return
        }
        reminderKeywords = reminderKeywords + term
        persist()
        refreshRemindersNow()
    }

    /**
     * Removes an alert term. With no terms left, every scheduled reminder
     * is cancelled and dropped; otherwise the scanner runs again.
     */
    fun removeReminderKeyword(keyword: String) {
        // Removal matches the stored text exactly, not its normalized form.
        if (keyword !in reminderKeywords) return
        reminderKeywords = reminderKeywords - keyword
        persist()
        if (reminderKeywords.isEmpty()) {
            // Nothing left to watch — drop the whole batch without a guide round-trip.
            scheduledReminders.forEach { cancelReminderAlarm(it.id) }
            scheduledReminders = emptyList()
            remindersNoGuide = false
            // The second persist stores the cleared reminder batch, which the earlier persist ran
            // before.
            persist()
        } else {
            refreshRemindersNow()
        }
    }

    /**
     * Changes the lead time and re-arms the existing batch at the new
     * lead.
     */
    fun updateReminderLead(minutes: Int) {
        // The lead is kept within 1 to 120 minutes; for example, 0 becomes 1 and 300 becomes 120.
        // The early return compares against the clamped value, so a repeated out-of-range request
        // re-arms nothing.
        val clamped = minutes.coerceIn(1, 120)
        if (clamped == reminderLeadMinutes) return
        reminderLeadMinutes = clamped
        persist()
        val now = currentUnixSeconds()
        // Existing alarms are re-armed at the new lead without a rescan. All of them share one
        // "now" so that they are timed consistently.
        scheduledReminders.forEach {
            armReminderAlarm(it, clamped, language, now)
        }
    }

    /**
     * Runs the reminder scanner now and stores its result. Single-flight;
     * no-op without an Xtream session, a content source or terms.
     */
    fun refreshRemindersNow() {
        val repo = repository ?: return
        val creds = activeXtreamCredentials ?: return
        val source = activeContentSource ?: return
        if (reminderKeywords.isEmpty()) return
        // Single-flight: a second call while a scan runs is dropped, not queued, so terms added
        // mid-scan wait for the next call.
        if (reminderJob?.isActive == true) return
        reminderJob =
            scope.launch {
                remindersScanning = true
                try {
                    val result =
                        refreshReminders(
                            repo = repo,
                            xmltvUrl = xmltvUrlForXtream(creds),
                            keywords = reminderKeywords,
                            leadMinutes = reminderLeadMinutes,
                            source = source,
                            existing = scheduledReminders,
                            language = language,
                        )
                    // A source switch mid-fetch invalidates the result.
                    if (activeContentSource == source) {
                        scheduledReminders = result.reminders
                        remindersNoGuide = !result.guideFound
                        persist()
                    }
                } finally {
                    remindersScanning = false
                }
            }
    }

    private var whatsNewJob: Job? = null

    // ---- What's new notifications -----------------------------------------

    /** Re-checks the [IptvRepository] for movies/series added in the last week and, when the newest of
     *  them is past the stored watermark, posts up to [WHATS_NEW_ITEM_NOTIFICATIONS] item notifications
     *  plus a summary. Runs at most once at a time; safe to call repeatedly. */
    fun checkWhatsNew() {
        val repo = repository ?: return
        // Only one check runs at a time. A finished job reports inactive, so a later call starts a
        // new check.
        if (whatsNewJob?.isActive == true) return
        whatsNewJob = scope.launch {
            // The window is 7 days, or 604800 seconds, before now.
            val cutoff = currentUnixSeconds() - 7L * 24L * 60L * 60L

            val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
            val series = runCatching { repo.series(null) }.getOrDefault(emptyList())

            // Entries with no timestamp count as 0, so they always fall outside the window.
            val recentMovies = movies.filter { (it.added ?: 0L) >= cutoff }
            val recentSeries = series.filter { (it.lastModified ?: 0L) >= cutoff }
            val recentCount = recentMovies.size + recentSeries.size
            // Returning here leaves the watermark unchanged, even if older entries carry newer
            // stamps than the stored value.
            if (recentCount == 0) return@launch   // nothing in the window → nothing to do

            // Newest timestamp among all movies and series → the persisted watermark.
            val newestTs = max(
                movies.maxOfOrNull { it.added ?: 0L } ?: 0L,
                series.maxOfOrNull { it.lastModified ?: 0L } ?: 0L
            )

            // A stored value of zero or below is treated the same as no value: a baseline is
            // recorded and nothing is posted.
            val firstRun = whatsNewNotifiedAt == null || (whatsNewNotifiedAt ?: 0L) <= 0L
            if (firstRun) {
                // Baseline: record the newest without notifying.
                whatsNewNotifiedAt = newestTs
                persist()
                return@launch
            }
            val threshold = whatsNewNotifiedAt ?: 0L
            // The newest stamp covers all entries, not only recent ones, so any change of the
            // maximum counts as new.
            if (newestTs <= threshold) return@launch   // no genuinely new recents

            // Advance the watermark before notifying.
            whatsNewNotifiedAt = newestTs
            // The watermark is persisted before any notification is posted, so an exception while
            // notifying does not cause the same items to be posted again.
            persist()

            // Category id → name, used as each item's detail.
            val cats = (runCatching { repo.vodCategories() }.getOrDefault(emptyList()) +
                runCatching { repo.seriesCategories() }.getOrDefault(emptyList()))
                .associate { it.id to it.name }

            // Items are sorted newest first before the cap, so the cap keeps the newest. The
            // summary count still uses the uncapped recentCount.
            val items = (recentMovies.map { m ->
                NewItem(m.added ?: 0L, m.name, m.categoryId?.let { cats[it] }.orEmpty(), NotificationRoute.movie(m.streamId))
            } + recentSeries.map { s ->
                NewItem(s.lastModified ?: 0L, s.name, s.categoryId?.let { cats[it] }.orEmpty(), NotificationRoute.series(s.seriesId))
            }).sortedByDescending { it.at }
                .take(WHATS_NEW_ITEM_NOTIFICATIONS)

            // For series entries, replace the detail with the latest episode tag when one is known.
            // Movies pass through unchanged.
            val cappedItems = items.map { item ->
                val seriesId = item.route.takeIf { it.startsWith("show:") }
                    ?.removePrefix("show:")?.toIntOrNull()
                    ?: return@map item
                // When no tag is found, the series keeps its category name as the detail.
                val tag = latestEpisodeTag(repo, seriesId) ?: return@map item
                // The "{0}" placeholder in the translated text receives the episode tag.
                item.copy(detail = translate(language, "whatsnew_new_episode").replace("{0}", tag))
            }

            // One notification per item, keyed by its route.
            cappedItems.forEach { item ->
                showLocalNotification(item.route.hashCode(), item.name, item.detail, item.route, kind = NotificationKind.WhatsNew)
            }

            // Trailing summary: "N new" counting ALL recents, plus a line per notified item.
            showLocalNotification(
                id = "galraren_whatsnew".hashCode(),
                title = translate(language, "whatsnew_notif_title"),
                body = translate(language, "whatsnew_notif_body").replace("{0}", recentCount.toString()),
                route = "whatsnew",
                lines = cappedItems.map { it.label() },
                kind = NotificationKind.WhatsNew,
                groupSummary = true
            )
        }
    }

    private var previousLiveSource: String? = null

    private var autoOpenConsumed = false

    fun updateContactEmail(email: String) {
        // Blank or whitespace-only input becomes null, so clearing the field and entering spaces
        // compare equal and save nothing twice.
        val clean = email.trim().ifBlank { null }
        if (clean == contactEmail) return
        contactEmail = clean
        persist()
        // Runs without blocking and ignores failures through runCatching. A cleared email is sent
        // as an empty string rather than null. It is skipped when deviceId is blank.
        if (deviceId.isNotBlank()) scope.launch { val s = clean ?: ""; runCatching { callLicense("validate", deviceId, licenseKey, s) } }
    }

    fun updateNotificationsEnabled(enabled: Boolean) {
        if (enabled == notificationsEnabled) return
        notificationsEnabled = enabled
        persist()
    }

    fun updateDownloadQueueMode(enabled: Boolean) {
        if (enabled == downloadQueueMode) return
        downloadQueueMode = enabled
        // The controller is updated before the setting is saved, so the running queue matches the
        // stored value.
        downloads.queueDownloads = enabled
        persist()
    }

    fun resumeWatching(wp: WatchProgress) {
        // Kids mode never opens a resume from watch progress.
        if (kidsMode) return
        val r = repository
        val sid = wp.seriesId
        if (sid != null && r != null) {
            scope.launch {
                resumeWatching(wp, r, sid)
            }
            return
        }
        screen = Screen.Player(
            streamUrl = wp.url,
            title = wp.title,
            subtitle = wp.subtitle,
            returnTo = Screen.Home,
            isLive = false,
            startPositionMs = wp.positionMs,
            posterUrl = wp.posterUrl,
            seriesId = sid,
        )
    }

    fun recordLastLiveChannel(channel: Channel, playUrl: String?, chosen: Boolean = true) {
        lastLivePlayUrl = playUrl?.takeIf { it.isNotBlank() }
        // Computed before the fields below are overwritten, so persist() only runs when the stream
        // id or source actually changes. A new play URL alone updates memory but does not trigger
        // a save.
        val unchanged = lastLiveStreamId == channel.streamId && lastLiveSource == activeContentSource
        if (chosen) markLiveChannelChosen(channel.streamId)
        lastLiveStreamId = channel.streamId
        lastLiveName = channel.name
        lastLiveNum = channel.num
        lastLiveLogo = channel.streamIcon
        lastLiveCategoryId = channel.categoryId
        lastLiveSource = activeContentSource
        if (!unchanged) persist()
    }

    internal fun markLiveChannelChosen(streamId: Int) {
        // Re-choosing the same channel on the same source returns early, so the "previous" channel
        // survives repeated plays and a toggle back to it still works.
        if (streamId == lastChosenLiveId && activeContentSource == lastChosenLiveSource) return
        // The previously chosen channel only counts as "previous" when it came from the same source.
        previousLiveStreamId = if (lastChosenLiveId != null && lastChosenLiveSource == activeContentSource) lastChosenLiveId else null
        previousLiveSource = if (lastChosenLiveId != null && lastChosenLiveSource == activeContentSource) lastChosenLiveSource else null
        lastChosenLiveId = streamId
        lastChosenLiveSource = activeContentSource
    }

    val hasResumableLiveChannel: Boolean
        get() = !kidsMode && lastLiveStreamId != null && lastLiveSource != null && lastLiveSource == activeContentSource && repository != null

    /** Resolve a raw stream URL for a stored channel. Prefers the exact
     *  URL captured when the channel was last played. */
    private fun resolveLastLiveUrl(): String? {
        // The URL captured at last play wins. Otherwise the URL is rebuilt from the stored id,
        // number, name and logo, with the two trailing Channel fields set to null.
        lastLivePlayUrl?.takeIf { it.isNotBlank() }?.let { return it }
        val id = lastLiveStreamId ?: return null
        val r = repository ?: return null
        val ch = Channel(id, lastLiveNum, lastLiveName, lastLiveLogo, null, null)
        return r.liveUrl(ch).takeIf { it.isNotBlank() }
    }

    fun openLastLiveChannel(): Boolean {
        if (kidsMode) return false
        if (!hasResumableLiveChannel) return false
        val url = resolveLastLiveUrl() ?: return false
        // Opening the last channel counts as choosing it, so the previous-channel history is
        // updated.
        lastLiveStreamId?.let { markLiveChannelChosen(it) }
        screen = Screen.Player(
            streamUrl = url,
            title = lastLiveName.ifBlank { "Live" },
            subtitle = if (lastLiveNum > 0) "Live · Channel #$lastLiveNum" else "Live",
            returnTo = Screen.Home,
            isLive = true,
        )
        // Fill in the full channel list in the background.
        upgradeLivePlayerToAllChannels(url, lastLiveStreamId)
        return true
    }

    fun openLiveChannelDeferred(channel: Channel, returnTo: Screen) {
        val r = repository ?: return
        val url = r.liveUrl(channel)
        if (url.isBlank()) return
        selectedChannel = channel
        recordLastLiveChannel(channel, url)
        screen = Screen.Player(
            streamUrl = url,
            title = channel.name,
            subtitle = if (channel.num > 0) "Live · Channel #${channel.num}" else "Live",
            returnTo = returnTo,
            isLive = true,
        )
        // Upgrade to full playlist navigation in the background — don't block the
        // player appearing, just fill in the channel list when it's ready.
        upgradeLivePlayerToAllChannels(url, channel.streamId)
    }

    private fun upgradeLivePlayerToAllChannels(url: String, streamId: Int?) {
        val r = repository ?: return
        scope.launch {
            upgradeLivePlayerToAllChannels(r, this@AppState, streamId, url)
        }
    }

    fun previousLiveChannelId(): Int? {
        val prev = previousLiveStreamId ?: return null
        // As with resume, the previous channel is returned only while its source is still the
        // active one.
        return if (previousLiveSource != null && previousLiveSource == activeContentSource) prev else null
    }

    val startScreen: StartScreen get() = startScreenOf(autoOpenLastChannel, startOnLiveTv)

    fun updateStartScreen(choice: StartScreen) {
        // The two flags encode the choice. LastChannel sets only autoOpenLastChannel, LiveTv sets
        // only startOnLiveTv, and Home clears both.
        autoOpenLastChannel = choice == StartScreen.LastChannel
        startOnLiveTv = choice == StartScreen.LiveTv
        persist()
    }

    fun updateHomeStyle(style: HomeStyle) {
        homeStyle = style
        persist()
    }

    fun answerHomeStylePrompt(style: HomeStyle?, start: StartScreen?) {
        if (style != null) homeStyle = style
        // A null start keeps the current start-screen flags unchanged.
        if (start != null) {
            autoOpenLastChannel = start == StartScreen.LastChannel
            startOnLiveTv = start == StartScreen.LiveTv
        }
        // Marked as asked even when both answers are null, so dismissing the prompt stops it from
        // showing again.
        homeStyleAsked = true
        persist()
    }

    val homeStylePromptDue: Boolean
        get() = isHomeStylePromptDue(homeStyleAsked, screen == Screen.Home, repository != null, demoMode, kidsMode, accountSyncPromptDue)

    fun homeSectionVisible(key: String): Boolean = key !in hiddenHomeSections

    fun toggleHomeSection(key: String) {
        // Adds the key if it is absent and removes it if present. A new set is assigned rather
        // than changed in place.
        hiddenHomeSections = if (key in hiddenHomeSections) hiddenHomeSections - key else hiddenHomeSections + key
        persist()
    }

    fun liveChannelPlaylist(channels: List<Channel>): List<PlaylistEntry> {
        val r = repository ?: return emptyList()
        return channels.map { ch ->
            PlaylistEntry(
                streamUrl = r.liveUrl(ch),
                title = ch.name,
                subtitle = if (ch.num > 0) "Live · Channel #${ch.num}" else "Live",
                posterUrl = ch.streamIcon,
                channelStreamId = ch.streamId,
                channelNum = ch.num,
            )
        }
    }

    fun openLiveChannel(channel: Channel, channels: List<Channel>, returnTo: Screen) {
        val r = repository ?: return
        val url = r.liveUrl(channel)
        if (url.isBlank()) return
        selectedChannel = channel
        recordLastLiveChannel(channel, url)
        val playlist = liveChannelPlaylist(channels)
        // indexOf depends on Channel equality. When the channel is not in the list, the index
        // falls back to the first entry with the same URL, which gives -1 if there is none.
        val index = channels.indexOf(channel).takeIf { it >= 0 }
            ?: playlist.indexOfFirst { it.streamUrl == url }
        screen = Screen.Player(
            streamUrl = url,
            title = channel.name,
            subtitle = if (channel.num > 0) "Live · Channel #${channel.num}" else "Live",
            returnTo = returnTo,
            isLive = true,
            playlist = playlist,
            playlistIndex = index,
        )
        upgradeLivePlayerToAllChannels(url, channel.streamId)
    }

    fun maybeAutoOpenLastChannel() {
        if (autoOpenConsumed) return
        // Kids mode and a Home start screen consume the auto-open at once, so it can never fire
        // later in the session.
        if (kidsMode) { autoOpenConsumed = true; return }
        if (startScreen == StartScreen.Home) { autoOpenConsumed = true; return }
        // Once a provider is loaded and the user is somewhere other than Home or Login,
        // stop waiting — mark consumed so a later load can't yank them away.
        if (repository != null && screen != Screen.Home && screen != Screen.Login) {
            autoOpenConsumed = true
            return
        }
        // Neither branch marks the auto-open as consumed while still on Login or before a
        // repository exists. A later call retries once the provider loads and Home shows.
        if (screen != Screen.Home || repository == null) return
        autoOpenConsumed = true
        // Reached once per session at most, because autoOpenConsumed was set just above. If
        // openLastLiveChannel() returns false, it is not retried.
        when (startScreen) {
            StartScreen.LastChannel -> openLastLiveChannel()
            StartScreen.LiveTv -> { selectedChannel = null; screen = Screen.LiveTv }
            StartScreen.Home -> { /* no-op */ }
        }
    }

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

    /** The categories offered by the Kids Mode picker for [type]: the unfiltered
     *  catalogue minus every category the user has hidden. Empty when there is
     *  no repository. */
    suspend fun kidsPickerCategories(type: KidsContentType): List<Category> {
        // No repository means no catalogue, so the picker shows nothing rather than an error.
        val repo = unfilteredRepository() ?: return emptyList()
        return when (type) {
            // The picker uses the unfiltered catalogue so categories outside the current Kids
            // allow-list can still be chosen, while user-hidden ones stay out.
            KidsContentType.LIVE ->
                repo.liveCategories().filterNot { it.id in contentFilter.hiddenLiveCategories }
            KidsContentType.MOVIES ->
                repo.vodCategories().filterNot { it.id in contentFilter.hiddenMovieCategories }
            KidsContentType.SERIES ->
                repo.seriesCategories().filterNot { it.id in contentFilter.hiddenSeriesCategories }
        }
    }

    /** Reveals or re-hides the Adult category and persists the choice. */
    fun revealAdultContent(revealed: Boolean) { adultRevealed = revealed; persist() }

    /**
     * Wraps [delegate] with client-side hiding: the user's hidden-item list,
     * the Kids Mode allow-lists and the Adult filter, each read on demand.
     */
    private fun wrapWithFilter(delegate: IptvRepository): IptvRepository =
        FilteringRepository(
            delegate = delegate,
            filter = { contentFilter },
            kids = {
                KidsFilter(
                    enabled = kidsMode,
                    allowedLive = kidsAllowedLiveCategories,
                    allowedMovie = kidsAllowedMovieCategories,
                    allowedSeries = kidsAllowedSeriesCategories,
                )
            },
            adult = { AdultFilter(AdultContent.hiding(adultRevealed)) },
        )

    /**
     * Freshness layer over [delegate], backed by [listCache]. An invalidation
     * bumps [refreshToken] so the rails re-query.
     */
    private fun withCache(delegate: IptvRepository): IptvRepository =
        CachingRepository(
            delegate = delegate,
            cache = listCache,
            now = { currentUnixSeconds() },
            onServed = { at: Long -> onCacheStamp(at) },
            onOffline = { off: Boolean -> onCacheOffline(off) },
            requestRefresh = { refreshToken += 1 },
        )

    /**
     * Stable per-source key for an M3U link: the link without its scheme,
     * lower-cased. A link with no scheme is used whole.
     */
    internal fun m3uSourceKey(link: String): String =
        "m3u:" + link.substringAfter("://", link).lowercase()

    /**
     * Makes [sourceKey] the active source: swaps the per-source state and
     * follows, then restores (or seeds from [seedHiddenLiveCategories]) its
     * content filter.
     */
    private fun activateFilterFor(
        sourceKey: String,
        seedHiddenLiveCategories: List<String> = emptyList(),
        sourceCanon: String? = null,
    ) {
        // Any snooze of the account-sync prompt belongs to the previous source and is cleared on
        // every switch.
        accountSyncPromptSnoozed = false
        // Drop any pending auto-save of the previous source so it can't land
        // in the new source's slot.
        pendingAutoSave = null
        // Save the previous source's state, then switch and restore this
        // source's state and follows.
        captureActiveSourceState()
        activeContentSource = sourceKey
        activeSourceCanon = sourceCanon
        restoreSourceState(sourceKey)
        // A source with no recorded follows gets an empty map, not the previous source's follows.
        follows = allFollows[sourceKey].orEmpty()
        // Keep only the follow alerts that belong to this source.
        followInbox = followInbox.filter { it.source == sourceKey }
        // Pull other devices' sync data for this source.
        pullSyncForSource(sourceKey)
        // A saved filter, even an empty one, takes precedence over the seed list; seeding from
        // scratch happens only the first time a source is activated.
        val saved = contentFilters[sourceKey]
        if (saved == null) {
            // No saved filter yet: start from the detected seed list, if any.
            if (seedHiddenLiveCategories.isEmpty()) {
                // Nothing is stored or persisted here, so a later activation with a non-empty seed
                // list still takes the first-time seeding path.
                contentFilter = ContentFilter()
            } else {
                // Seeded entries have no separate name, so the id doubles as the display name.
                val seeded = ContentFilter(hiddenLiveCategories = seedHiddenLiveCategories.associateWith { it })
                contentFilter = seeded
                contentFilters = contentFilters + (sourceKey to seeded)
                seededSnapshots = seededSnapshots + (sourceKey to seedHiddenLiveCategories)
                persist()
            }
        } else {
            val lastSeed = seededSnapshots[sourceKey].orEmpty().toSet()
            // Only seeds absent from the last snapshot count as new, so a category the user un-hid
            // after an earlier seeding is not hidden again. Example: last seed {a, b}, current
            // seed [a, b, c] gives newSeeds [c].
            val newSeeds = seedHiddenLiveCategories.filter { it !in lastSeed }
            when {
                // Fold in newly detected categories that weren't seeded before.
                newSeeds.isNotEmpty() -> {
                    // Existing entries win on id clash only for ids already present; new seeds are
                    // added with their id as the display name, and the user's own hides and
                    // un-hides are kept.
                    val merged = saved.copy(
                        hiddenLiveCategories = saved.hiddenLiveCategories + newSeeds.associateWith { it },
                    )
                    contentFilter = merged
                    contentFilters = contentFilters + (sourceKey to merged)
                    // The snapshot stores the full current seed list, not just the new ids, so the
                    // next comparison is against what was detected this time.
                    seededSnapshots = seededSnapshots + (sourceKey to seedHiddenLiveCategories)
                    persist()
                }
                // A seed was dropped: remember the new snapshot without touching
                // the filter.
                seedHiddenLiveCategories.toSet() != lastSeed -> {
                    contentFilter = saved
                    seededSnapshots = seededSnapshots + (sourceKey to seedHiddenLiveCategories)
                    persist()
                }
                else -> contentFilter = saved
            }
        }
    }

    /** Updates the filter in force for the active source (and remembers it under
     *  that source), then bumps [filterVersion] and persists. */
    private fun updateFilter(next: ContentFilter) {
        contentFilter = next
        // With no active source the change applies only in memory for this session's filter and is
        // not kept per source.
        activeContentSource?.let { src -> contentFilters = contentFilters + (src to next) }
        // Bumped on every change, even one that leaves the filter equal, so observers always
        // re-read.
        filterVersion += 1
        persist()
    }

    /** Hide a whole Live category from every Live surface. Persists (scoped to
     *  the active source). [name] falls back to the raw id when blank. */
    fun hideLiveCategory(id: String, name: String) {
        // Hiding an id that is already hidden overwrites its stored name with the new one.
        updateFilter(contentFilter.copy(
            hiddenLiveCategories = contentFilter.hiddenLiveCategories + (id to name.ifBlank { id }),
        ))
    }

    /** Undo [hideLiveCategory] — the category returns to every Live surface. */
    fun showLiveCategory(id: String) {
        updateFilter(contentFilter.copy(
            hiddenLiveCategories = contentFilter.hiddenLiveCategories - id,
        ))
    }

    /** Hide a single live channel everywhere ("don't show me this channel").
     *  Persists (scoped to the active source). */
    fun hideChannel(id: Int, name: String) {
        // Channel names are stored as given; unlike categories there is no fallback to the id for
        // a blank name.
        updateFilter(contentFilter.copy(
            hiddenChannels = contentFilter.hiddenChannels + (id to name),
        ))
    }

    /** Undo [hideChannel] — the channel returns to every surface. */
    fun showChannel(id: Int) {
        updateFilter(contentFilter.copy(
            hiddenChannels = contentFilter.hiddenChannels - id,
        ))
    }

    /** Hide a whole VOD (movies) category from every Movies surface.
     *  [name] falls back to the raw id when blank. Persists (scoped to the
     *  active source). */
    fun hideMovieCategory(id: String, name: String) {
        updateFilter(contentFilter.copy(
            hiddenMovieCategories = contentFilter.hiddenMovieCategories + (id to name.ifBlank { id }),
        ))
    }

    /** Undo [hideMovieCategory] — the category returns to every Movies surface. */
    fun showMovieCategory(id: String) {
        updateFilter(contentFilter.copy(
            hiddenMovieCategories = contentFilter.hiddenMovieCategories - id,
        ))
    }

    /** Hide a single movie everywhere. Persists (scoped to the active source). */
    fun hideMovie(id: Int, name: String) {
        updateFilter(contentFilter.copy(
            hiddenMovies = contentFilter.hiddenMovies + (id to name),
        ))
    }

    /** Undo [hideMovie] — the movie returns to every surface. */
    fun showMovie(id: Int) {
        updateFilter(contentFilter.copy(
            hiddenMovies = contentFilter.hiddenMovies - id,
        ))
    }

    /** Hide a whole series (TV) CATEGORY from every Series surface.
     *  [name] falls back to the raw id when blank. Persists (scoped to the
     *  active source). */
    fun hideSeriesCategory(id: String, name: String) {
        updateFilter(contentFilter.copy(
            hiddenSeriesCategories = contentFilter.hiddenSeriesCategories + (id to name.ifBlank { id }),
        ))
    }

    /** Undo [hideSeriesCategory] — the category returns to every Series surface. */
    fun showSeriesCategory(id: String) {
        updateFilter(contentFilter.copy(
            hiddenSeriesCategories = contentFilter.hiddenSeriesCategories - id,
        ))
    }

    /** Hide a single series everywhere. Persists (scoped to the active source). */
    fun hideSeries(id: Int, name: String) {
        updateFilter(contentFilter.copy(
            hiddenSeries = contentFilter.hiddenSeries + (id to name),
        ))
    }

    /** Undo [hideSeries] — the series returns to every surface. */
    fun showSeries(id: Int) {
        updateFilter(contentFilter.copy(
            hiddenSeries = contentFilter.hiddenSeries - id,
        ))
    }

    /** Empty the hidden list for the active source. */
    fun showAllHidden() {
        // Only the active source's filter is cleared; other sources keep their own hidden lists.
        updateFilter(ContentFilter())
    }

    /** Remembered intro-skip position (ms) for [seriesId], or null when none
     *  is set. */
    fun introSkipFor(seriesId: Int): Long? = introSkips[seriesId]

    /** Remember [positionMs] as [seriesId]'s intro-skip target (clamped at 0)
     *  and persist it. */
    fun setIntroSkip(seriesId: Int, positionMs: Long) {
        // A negative position is stored as 0, for example -1500 becomes 0.
        introSkips = introSkips + (seriesId to positionMs.coerceAtLeast(0))
        persist()
    }

    /** Forget [seriesId]'s intro-skip target. */
    fun clearIntroSkip(seriesId: Int) {
        // Skips persist when nothing was stored, avoiding a needless write.
        if (seriesId in introSkips) {
            introSkips = introSkips - seriesId
            persist()
        }
    }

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
                bySource = allSourceState,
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
                downloads = offlineDownloads,
                downloadQueueMode = downloadQueueMode,
                themeId = AppThemes.current.name,
                uiScale = uiScale,
                language = language.code,
                enteredAccessPin = enteredAccessPin,
                cachedAccessPin = cachedAccessPin,
                watchProgress = continueWatching,
                watchedMovieUrls = watchedMovieUrls.toList(),
                watchedSeriesIds = watchedSeriesIds.toList(),
                searchHistory = searchHistory,
                resizeMode = preferredResizeMode.name,
                introSkips = introSkips,
                introSkipSeconds = introSkipSeconds,
                deviceId = deviceId,
                pendingDeviceIdMigration = pendingDeviceIdMigration,
                uploadCode = uploadCode,
                licenseKey = licenseKey,
                licenseStatus = licenseStatus,
                licenseMessage = licenseMessage,
                licenseReason = licenseReason,
                licenseDaysLeft = trialDaysLeft,
                licenseCheckedAt = licenseCheckedAt,
                brandName = brandName, brandLogoLetter = brandLogoLetter, brandAccent = brandAccent,
                userAccent = userAccent,
                appIconKey = appIconCurrent,
                contentFilters = contentFilters,
                contentSeedSnapshots = seededSnapshots,
                lastLiveStreamId = lastLiveStreamId,
                lastLiveName = lastLiveName,
                lastLiveNum = lastLiveNum,
                lastLiveLogo = lastLiveLogo,
                lastLiveSource = lastLiveSource,
                lastLiveCategoryId = lastLiveCategoryId,
                autoOpenLastChannel = autoOpenLastChannel,
                startOnLiveTv = startOnLiveTv,
                homeStyle = homeStyle.key,
                homeStyleAsked = homeStyleAsked,
                hiddenHomeSections = hiddenHomeSections.toList(),
                lastDevicePlaylistId = lastDevicePlaylistId,
                lastDevicePlaylistName = lastDevicePlaylistName,
                lastDevicePlaylistPin = lastDevicePlaylistPin,
                lastM3uUrl = if (rememberMe) lastM3uUrl else null,
                lastM3uName = if (rememberMe) lastM3uName else "",
                follows = allFollows,
                followSnapshots = followSnapshots,
                followInbox = followInbox,
                autoFollowSeeded = autoFollowSeeded,
                autoFollowFavorites = autoFollowFavorites,
                lastBroadcastId = lastBroadcastId,
                notificationsEnabled = notificationsEnabled,
                accountSyncConsent = accountSyncConsent,
                contactEmail = contactEmail,
                whatsNewNotifiedAt = whatsNewNotifiedAt,
                reminderKeywords = reminderKeywords,
                reminderLeadMinutes = reminderLeadMinutes,
                scheduledReminders = scheduledReminders,
                notices = notices,
                updateNoticeVersion = updateNoticeVersion,
                crossAppNoticeAt = crossAppNoticeAt,
                otherDevicesNoticeAt = otherDevicesNoticeAt,
                bothAppsNoticeAt = bothAppsNoticeAt,
            ),
        )
    }

    // Update applied to the downloads list when a single item is removed.
    private fun dropDownload(item: DownloadedItem, list: List<DownloadedItem>): List<DownloadedItem> =
        list.filterNot { it.id == item.id }

    // Update applied to the downloads list when everything is removed.
    private fun clearDownloads(list: List<DownloadedItem>): List<DownloadedItem> = emptyList()

    // Callbacks handed to the cache layer.
    private fun onCacheStamp(at: Long) {
        // Forwards the cache layer's timestamp so the data-updated mark tracks the cache's refresh
        // time.
        stampDataUpdated(at)
    }

    /**
     * Forwards the cache layer's offline flag unchanged; true means the cache reports no
     * connection.
     */
    private fun onCacheOffline(off: Boolean) {
        offline = off
    }

    /**
     * Snapshot of every field a demo session can change, so the state held before the demo can be
     * put back as one unit.
     */
    private class DemoBaseline(
        val allSourceState: Map<String, SourceState>,
        val legacyFavorites: SourceState?,
        val favoriteChannelIds: Set<Int>,
        val favoriteMovieIds: Set<Int>,
        val favoriteSeriesIds: Set<Int>,
        val favChannelChangedAt: Map<Int, Long>,
        val favMovieChangedAt: Map<Int, Long>,
        val favSeriesChangedAt: Map<Int, Long>,
        val continueWatching: List<WatchProgress>,
        val removedProgress: Map<String, Long>,
        val watchedMovieUrls: Set<String>,
        val watchedSeriesIds: Set<Int>,
        val searchHistory: List<String>,
        val introSkips: Map<Int, Long>,
        val followInbox: List<FollowAlert>,
        val activeContentSource: String?,
        val notices: List<AppNotice>,
        val lastBroadcastId: Long?,
    )

    /**
     * With ok false, the counts keep their zero defaults and message carries the reason.
     */
    data class FavImportSummary(
        val ok: Boolean,
        val added: Int = 0,
        val already: Int = 0,
        val missing: List<String> = emptyList(),
        val message: String = "",
    )

    internal data class NewItem(
        val at: Long,
        val name: String,
        val detail: String,
        val route: String,
    ) {
        /**
         * Joins with a spaced em dash only when detail has text, so a blank or whitespace-only
         * detail yields just the name; for example name "News", detail "HD" gives "News — HD".
         */
        fun label(): String = if (detail.isBlank()) name else "$name \u2014 $detail"
    }

    /**
     * uploadCode may be null while deviceId is always present.
     */
    data class PairingTarget(
        val deviceId: String,
        val uploadCode: String?,
    )

    private class PendingAutoSave(
        val host: String,
        val port: Int,
        val useHttps: Boolean,
        val username: String,
        val password: String,
        val name: String,
    )
}

@Composable
fun rememberAppState(scope: CoroutineScope): AppState { return remember(scope) { AppState(scope) } }
