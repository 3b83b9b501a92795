package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.iptv.data.ContentFilter
import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.ListCache
import com.example.iptv.data.M3uClient
import com.example.iptv.data.PersistenceStore
import com.example.iptv.data.SourceState
import com.example.iptv.domain.Channel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Holds every piece of app-wide state for one run; fields backed by mutableStateOf recompose any
 * Compose reader when reassigned, while plain vars hold bookkeeping no screen observes.
 */
class AppState {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, so a single
     * failing background task leaves the rest of the scope running; work launched here runs on the
     * IO pool, so state written from it crosses threads.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Local persistence. */
    val store: PersistenceStore = MemoryStore()

    /** The current top-level screen. */
    private var screen by mutableStateOf<Screen?>(null)

    // ── Browse sub-screen goto signals (set by the unified search, consumed by the browse screens)
    var browseOpenAll by mutableStateOf(false)
    /**
     * A one-shot signal from search to the browse screens; the pair is nullable so that null can
     * mean no jump is pending.
     */
    var browseOpenCategory by mutableStateOf<Pair<String, String>?>(null)

    /** What's currently loading: null=splash, true=playlists, false=login. */
    private var loginState by mutableStateOf<Boolean?>(null)

    /** The loaded content. */
    var repository by mutableStateOf<Repository?>(null)
        /**
         * Only AppState assigns the repository; screens read it and recompose when a load swaps
         * it.
         */
        private set

    /** Last-good list snapshot cache. */
    private val listCache = ListCache()

    /** Xtream account details (status/expiry/connections). */
    var userInfo by mutableStateOf<UserInfo?>(null)
        private set

    /** The active MAC-portal profile name (blank for a normal Xtream/M3U playlist). */
    var profileName by mutableStateOf("")
        private set

    /** Wall-clock minute as "HH:mm". */
    var clock by mutableStateOf("")
        private set

    /** Today's date label. */
    var dateLabel by mutableStateOf("")
        private set

    /** Human-readable time of the last successful background refresh (blank until one happens). */
    var lastRefreshLabel by mutableStateOf("")
        private set

    /** True while a (re)load of the catalogue is running. */
    private var isRefreshing by mutableStateOf(false)

    /** True when the last refresh failed and there's no content — offer a retry. */
    var offline by mutableStateOf(false)
        private set

    /** When the loaded data was last known fresh. 0 = none. */
    var dataUpdatedAt by mutableStateOf(0L)
        /**
         * Zero is the sentinel for no known fresh data, so any age check must test for zero before
         * treating this as a timestamp.
         */
        private set

    /** Hide the playlist URL on the login screen (eye toggle). */
    var urlHidden by mutableStateOf(true)
        private set

    /** The channel currently open on the full screen (null = closed). */
    var selectedChannel by mutableStateOf<Channel?>(null)
        private set

    /** Full-screen multi-view session: the channels filling the 2×2 grid (null entry = empty
     *  cell). Lives in AppState so it survives navigating away and back. */
    val multiViewChannels = mutableStateListOf<Channel?>(null, null, null, null)

    /** Which full-screen multi-view cell owns audio. */
    var multiViewAudioSlot by mutableStateOf(0)

    /** Device-favorited channel, movie and series ids. */
    private var favoriteChannelIds by mutableStateOf<Set<Int>>(emptySet())

    /**
     * Favorites are stored separately per content type because ids are Ints and may repeat across
     * live, movie and series catalogues.
     */
    private var favoriteMovieIds by mutableStateOf<Set<Int>>(emptySet())

    private var favoriteSeriesIds by mutableStateOf<Set<Int>>(emptySet())

    /** id → set-time (ms) for the device favorite sets. */
    private var favChannelChangedAt: Map<Int, Long> = emptyMap()

    /**
     * Kept in step with the favorite id sets above.
     */
    private var favMovieChangedAt: Map<Int, Long> = emptyMap()
    private var favSeriesChangedAt: Map<Int, Long> = emptyMap()

    /**
     * Keyed by String while the favorite maps are keyed by Int.
     */
    private var removedProgress: Map<String, Long> = emptyMap()

    /** id → display name of the device-favorited items. */
    private var favChannelNames: Map<Int, String> = emptyMap()

    /**
     * Kept in step with the favorite id sets, per content type.
     */
    private var favMovieNames: Map<Int, String> = emptyMap()
    private var favSeriesNames: Map<Int, String> = emptyMap()

    /** The last share-code value this device applied or published. */
    private var lastAppliedShareCode: String = ""

    /** Last-known channel counts per source. */
    private var allSourceState: Map<String, SourceState> = emptyMap()

    /**
     * Nullable, so null is distinct from an empty SourceState.
     */
    private var legacyFavorites: SourceState? = null

    /**
     * Observable, unlike allFollows below, so screens recompose when the follows shown for the
     * active source change.
     */
    private var follows by mutableStateOf<Map<String, String>>(emptyMap())

    /** User-followed series, per source. */
    private var allFollows: Map<String, Map<String, String>> = emptyMap()

    /** The last {watermark, seen} mirrored per followed series. */
    private var followSnapshots: Map<String, FollowSnapshot> = emptyMap()

    /** The device-favorited series already covered by auto-follow, per source. */
    private var autoFollowSeeded: Map<String, Set<String>> = emptyMap()

    /** Keep newly-device-favorited series followed automatically (default ON). */
    var autoFollowFavorites by mutableStateOf(true)

    /** Highest broadcast id already surfaced. */
    private var lastBroadcastId: Long? = null

    /** OS-level notifications: the user's in-app preference (default ON). */
    var notificationsEnabled by mutableStateOf(true)

    /**
     * Replaced as a whole list on each change, since mutableStateOf only notices reassignment and
     * not in-place mutation.
     */
    private var followInbox by mutableStateOf<List<FollowInboxItem>>(emptyList())

    /**
     * Observable list, while the bookkeeping fields below it are plain vars.
     */
    private var notices by mutableStateOf<List<Notice>>(emptyList())
    private var updateNoticeVersion: String = ""
    private var crossAppNoticeAt: Long? = null
    private var otherDevicesNoticeAt: Long? = null
    private var bothAppsNoticeAt: Long? = null

    private var contactEmail by mutableStateOf("")
    private var whatsNewNotifiedAt: Long? = null

    /** The user's reminder keywords. */
    var reminderKeywords by mutableStateOf<List<String>>(emptyList())
    /**
     * Lead time in minutes, defaulting to 15.
     */
    private var reminderLeadMinutes by mutableStateOf(15)

    private var scheduledReminders by mutableStateOf<List<ScheduledReminder>>(emptyList())

    /** True while a reminder scan runs. */
    private var remindersScanning by mutableStateOf(false)

    /** Set when the playlist has no guide data. */
    private var remindersNoGuide by mutableStateOf(false)

    /** Watch positions backing the "Continue watching" row. */
    var continueWatching by mutableStateOf<List<ContinueItem>>(emptyList())
        private set

    /** Watched movies by stream URL, and watched episode names per series. */
    var watchedMovieUrls by mutableStateOf<Set<String>>(emptySet())
        /**
         * Watched movies are keyed by stream URL, not by id, so a changed URL reads as unwatched.
         */
        private set
    /**
     * Series key → watched episode names; an episode counts as watched by name match.
     */
    var watchedSeriesIds by mutableStateOf<Map<String, Set<String>>>(emptyMap())
        private set

    /** The last live channel watched (to resume straight into it). */
    private var lastLiveStreamId by mutableStateOf<Int?>(null)
    private var lastLiveName by mutableStateOf<String?>(null)
    private var lastLiveNum by mutableStateOf<Int?>(null)
    private var lastLiveLogo by mutableStateOf<String?>(null)
    private var lastLiveSource by mutableStateOf<String?>(null)
    private var lastLiveCategoryId by mutableStateOf<String?>(null)

    /** The channel watched before the current one. */
    private var previousLiveStreamId by mutableStateOf<Int?>(null)
    /**
     * Plain var: only the id beside it is observable, so a change to this source alone does not
     * recompose.
     */
    private var previousLiveSource: String? = null

    /** The channel most recently chosen to play this run. */
    private var lastChosenLiveId: Int? = null
    /**
     * Plain vars, not observable, so setting them triggers no recomposition.
     */
    private var lastChosenLiveSource: String? = null

    private var guideBackToHome by mutableStateOf(false)

    /** Auto-open the last-watched channel on a cold launch. */
    private var autoOpenLastChannel by mutableStateOf(true)

    private var startOnLiveTv by mutableStateOf(false)

    private var homeStyle by mutableStateOf<String?>(null)

    /** The style-picker prompt has been answered. */
    private var homeStyleAsked by mutableStateOf(false)

    /** Home sections the user hides individually. */
    private var hiddenHomeSections by mutableStateOf<Set<String>>(emptySet())

    /** The account the last device-playlist sign-in was saved to. */
    private var lastDevicePlaylistId by mutableStateOf<String?>(null)
    private var lastDevicePlaylistName by mutableStateOf<String?>(null)
    private var lastDevicePlaylistPin by mutableStateOf<String?>(null)

    private var lastM3uUrl by mutableStateOf<String?>(null)
    private var lastM3uName by mutableStateOf<String?>(null)

    /**
     * Nullable; null means no play URL is recorded.
     */
    private var lastLivePlayUrl by mutableStateOf<String?>(null)

    /** Consume-once guard for the auto-open. */
    private var autoOpenConsumed: Boolean = false

    /** Skip segments per episode key. */
    private var introSkips by mutableStateOf<Map<String, List<IntroSkip>>>(emptyMap())

    /** Fallback skip length (seconds) for "Add skip". */
    private var introSkipSeconds by mutableStateOf(15)

    /** Preferred resize (Fit / Fill / Zoom), stored by enum name. */
    private var preferredResizeMode by mutableStateOf<String?>(null)

    /** Auto-download queue behaviour — "all" or "button". */
    private var downloadQueueMode by mutableStateOf("all")

    /** Offline downloads: stream URL → file + title. */
    private var offlineDownloads by mutableStateOf<Map<String, OfflineDownload>>(emptyMap())

    /** Remember-me for the Xtream / MAC login. */
    private var rememberMe by mutableStateOf(false)
    private var savedCredentials by mutableStateOf<SavedCredentials?>(null)

    /** Multiple saved accounts (Xtream/M3U). */
    private var profiles by mutableStateOf<List<Profile>>(emptyList())

    /** The active profile (null = not signed into any profile). */
    private var activeProfileUsername by mutableStateOf<String?>(null)

    /** Parental PIN (stored as a hash) + the "revealed adult" flag for this app session. */
    private var parentalPinHash by mutableStateOf<String?>(null)
    /**
     * Not persisted here; it resets to false with each new AppState.
     */
    private var adultRevealed by mutableStateOf(false)

    /** Kids/child mode. */
    private var kidsMode by mutableStateOf(false)

    /** Per-category kids allow-lists, per source. */
    private var kidsAllowedLiveCategories by mutableStateOf<Map<String, Set<String>>>(emptyMap())
    /**
     * Like the live map above: source key → allowed category ids.
     */
    private var kidsAllowedMovieCategories by mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private var kidsAllowedSeriesCategories by mutableStateOf<Map<String, Set<String>>>(emptyMap())

    /** Categories shown on Home, per source. */
    private var homeCategoriesLive by mutableStateOf<Map<String, Set<String>>>(emptyMap())
    /**
     * Like the live map above: source key → category ids shown on Home.
     */
    private var homeCategoriesMovie by mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private var homeCategoriesSeries by mutableStateOf<Map<String, Set<String>>>(emptyMap())

    private var kidsUnlocked by mutableStateOf(false)
    private var onboardingSeen by mutableStateOf(false)
    private var uiScale by mutableStateOf(1f)
    private var language by mutableStateOf("")
    private var showOnboarding by mutableStateOf(false)

    /** Which content source(s) are shown for the active source. */
    private var contentFilter by mutableStateOf<ContentFilter?>(null)
    /**
     * Per-source filters, keyed like the other per-source maps.
     */
    private var contentFilters: Map<String, ContentFilter> = emptyMap()

    private var seededSnapshots: Map<String, List<String>> = emptyMap()

    private var activeContentSource: String? = null
    private var activeSourceCanon: String? = null

    /** Bumped to force a dashboard re-carve when a filter changes. */
    private var filterVersion by mutableStateOf(0)
    /**
     * Observable Int, like filterVersion above.
     */
    private var refreshToken by mutableStateOf(0)

    private var searchQuery by mutableStateOf("")
    private var pendingSearchFocus by mutableStateOf(false)
    private var searchHistory by mutableStateOf<List<String>>(emptyList())

    private var miniPlayer by mutableStateOf<MiniPlayerState?>(null)
    private var screenBackHandler by mutableStateOf<(() -> Unit)?>(null)

    private var accessChecked by mutableStateOf(false)
    private var accessGranted by mutableStateOf(false)
    private var accessPinRequired by mutableStateOf(false)
    private var accessGateEnabled by mutableStateOf(false)
    /**
     * Plain vars, so changes here do not recompose.
     */
    private var enteredAccessPin: String? = null
    private var cachedAccessPin: String? = null
    private var allowedUsers: List<String> = emptyList()
    private var remoteServers: List<ServerEndpoint> = emptyList()

    private var licenseChecked by mutableStateOf(false)
    private var licenseStatus by mutableStateOf(LicenseStatus.Missing)
    private var licenseMessage by mutableStateOf<String?>(null)
    private var licenseReason by mutableStateOf<String?>(null)
    private var licenseUnverified by mutableStateOf(false)
    private var trialDaysLeft by mutableStateOf<Int?>(null)
    private var licenseActivationRequired by mutableStateOf(false)
    private var showActivation by mutableStateOf(false)
    private var licenseKey by mutableStateOf<String?>(null)
    private var updateRequired by mutableStateOf(false)
    private var updateUrl by mutableStateOf("")
    private var requiredVersion by mutableStateOf("")

    private var brandId by mutableStateOf<String?>(null)
    private var brandName by mutableStateOf("")
    private var brandLogoLetter by mutableStateOf("")
    private var brandAccent by mutableStateOf<Long?>(null)
    private var userAccent by mutableStateOf<Long?>(null)

    private var deviceId: String = ""
    private var uploadCode: String = ""
    private var uploadCodeVerified by mutableStateOf(false)
    private var uploadCodeJob: Job? = null
    /**
     * Separate job handles, so a pending migration can be tracked or cancelled apart from other
     * work.
     */
    private var deviceIdMigrationJob: Job? = null
    private var pendingDeviceIdMigration: String? = null
    private var deviceIdMigrationUnresolved: Boolean = false

    /** Opens the platform QR scanner and hands the scanned text to the callback. */
    private var qrScanLauncher: (((String) -> Unit) -> Unit)? = null

    private var appIconHook by mutableStateOf<((String) -> Unit)?>(null)
    private var appIconCurrent by mutableStateOf<String?>(null)

    private var copyToDeviceStatus by mutableStateOf<String?>(null)
    private var copyToDeviceLoading by mutableStateOf(false)
    private var licenseCheckedAt: Long? = null

    private var demoMode by mutableStateOf(false)
    private var accountSyncConsent by mutableStateOf<Boolean?>(null)
    private var accountSyncPromptSnoozed by mutableStateOf(false)
    private var accountSyncPromptRequested by mutableStateOf(false)
    /**
     * Fixed host string used by demo mode.
     */
    private val demoHost: String = "demo.example"

    /**
     * Swappable dispatcher and client factory, so M3U loading can be pointed elsewhere without
     * changing the code that uses them.
     */
    private var m3uDispatcher: CoroutineDispatcher = Dispatchers.IO
    private var m3uClientFactory: () -> M3uClient = { M3uClient() }
    /**
     * A consume-once flag, like autoOpenConsumed.
     */
    private var m3uAutoSignInConsumed: Boolean = false

    private var devicePlaylists by mutableStateOf<List<DevicePlaylist>>(emptyList())
    private var playlistsLoading by mutableStateOf(false)
    private var uploadCodeRotating by mutableStateOf(false)
    private var uploadCodeRotateMessage by mutableStateOf<String?>(null)

    private var pendingAutoSave: PendingAutoSave? = null
    private var batchingNotices: Boolean = false

    /**
     * One handle per recurring background task, so each can be cancelled or restarted without
     * touching the others.
     */
    private var syncPushJob: Job? = null
    private var followCheckJob: Job? = null
    private var reminderJob: Job? = null
    private var whatsNewJob: Job? = null

    /**
     * A fixed count rather than a setting; it is an instance property, not a companion constant.
     */
    private val WHATS_NEW_ITEM_NOTIFICATIONS = 1

    /** The account + its pre-demo content, so it can be restored after demo mode. */
    private var demoBaseline: DemoBaseline? = null
}
