package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.example.iptv.data.DownloadController
import com.example.iptv.data.DownloadedItem
import com.example.iptv.data.SavedCredentials
import com.example.iptv.data.sharedDownloads
import com.example.iptv.i18n.Language
import com.example.iptv.player.ResizeMode

class AppState {
    /**
     * Every screen change must go through this class, since the setter is private; the app starts
     * on Splash.
     */
    var screen by mutableStateOf<Screen>(Screen.Splash); private set
    /**
     * Holds the BackHandlerMode values; nothing else in this class reads it.
     */
    private val __screen_history_modes = BackHandlerMode.values()
    /** Pila de destinos para la navegación atrás. */
    var screenStack by mutableStateOf<List<Screen>>(emptyList())
        private set
    var session by mutableStateOf<Session?>(null); private set
    var selectedContent by mutableStateOf<Content?>(null); private set
    /** Episodio directo para reproducir, sin pasar por la ficha de la serie. */
    var directEpisode by mutableStateOf<Pair<Content, Episode>?>(null); private set
    /** Resume position to seek to when opening the next VOD. */
    var pendingResumeMs by mutableStateOf(0L)
    /** Catch-up window to play. */
    var catchupWindow by mutableStateOf<com.example.iptv.data.CatchupWindow?>(null)
    /** Pause position per VOD (content id → ms). */
    var vodPositions by mutableStateOf<MutableMap<Int, Long>>(mutableMapOf())
    /** Audio-sync offset per VOD (content id → ms). */
    var vodAudioDelays by mutableStateOf<MutableMap<Int, Long>>(mutableMapOf())
    /** Subtitle delay per VOD (content id → s). */
    var vodSubtitleDelays by mutableStateOf<MutableMap<Int, Double>>(mutableMapOf())
    /** Media-session seconds counted by the app. */
    var mediaSessionSeconds by mutableStateOf(0)
        private set
    /** Comando de la app al reproductor. */
    var playerCommand by mutableStateOf<com.example.iptv.player.PlayerCommand?>(null)
    /** Arrancar el vídeo ya a pantalla completa. */
    var startFullscreen by mutableStateOf(false)
    /** TV channel being viewed live in pip. */
    var pipChannel by mutableStateOf<Triple<String, String, String>?>(null); private set
    /**
     * Null and an empty map mean different things: null is no series loaded, while an empty map is
     * a series with no seasons.
     */
    var seriesSeasons by mutableStateOf<Map<Int, List<Episode>>?>(null); private set
    var entries by mutableStateOf<List<Category>>(emptyList()); private set
    var error by mutableStateOf<String?>(null); private set
    /** Aviso one-shot. */
    var pressNoticeMessage by mutableStateOf<String?>(null); private set
    /** Mensaje de "Reacción restaurada"; `pressRestoredFile` es la foto opcional que
     *  acompaña al aviso. */
    var pressRestoredMessage by mutableStateOf<String?>(null); private set
    var pressRestoredFile by mutableStateOf<java.io.File?>(null); private set
    var accessLoading by mutableStateOf(false)
    var useTmdb by mutableStateOf<Boolean?>(null)
    /**
     * Both favourite sets are replaced whole, never mutated in place, so Compose sees each change;
     * VOD favourites use Int ids and live ones use String keys.
     */
    var favIds by mutableStateOf<Set<Int>>(emptySet()); private set
    var favLiveKeys by mutableStateOf<Set<String>>(emptySet()); private set
    var showPlaylistPicker by mutableStateOf(false)
    var pendingPlaylistTarget by mutableStateOf<com.example.iptv.player.AppHandoffTarget?>(null)
    var autoPlayLastChannel by mutableStateOf(false)
    /**
     * By default the app starts on live TV only in the TV build, following
     * BuildConfig.IS_TV_BUILD.
     */
    var startOnLiveTv by mutableStateOf(com.example.iptv.BuildConfig.IS_TV_BUILD)
    var activePlaylistId by mutableStateOf<Long?>(null)
    var playlists by mutableStateOf<List<com.example.iptv.data.PlaylistEntry>?>(null)

    /** Intro-skip marks per VOD, keyed by content id. */
    var introSkips by mutableStateOf<MutableMap<Int, Long>>(mutableMapOf())
    /**
     * The intro-skip length defaults to 90 seconds and can only be changed from inside this class.
     */
    var introSkipSeconds by mutableStateOf(90); private set

    /** Relación de aspecto elegida por el usuario. */
    var preferredResizeMode by mutableStateOf(ResizeMode.Fit)

    /** Descargas sin conexión: el DownloadController compartido. */
    val downloads: DownloadController
        get() = sharedDownloads

    /** Modo cola de descargas. */
    var downloadQueueMode by mutableStateOf(false)
        private set

    /** Lista de descargas sin conexión. */
    var offlineDownloads by mutableStateOf<List<DownloadedItem>>(emptyList())

    /**
     * rememberMe and savedCredentials are separate fields, so credentials can exist while
     * rememberMe is false.
     */
    var rememberMe by mutableStateOf(false)
    var savedCredentials by mutableStateOf<SavedCredentials?>(null)

    /** Perfiles guardados: lista de credenciales. */
    var profiles by mutableStateOf<List<SavedCredentials>>(emptyList())

    /** Perfil activo (identificado por su username). */
    var activeProfileUsername by mutableStateOf<String?>(null)

    /** Hash del PIN parental; null = sin PIN. */
    var parentalPinHash by mutableStateOf<String?>(null)

    /** Categorías adultas: false = ocultas, true = visibles. */
    var adultRevealed by mutableStateOf(false)

    /** Modo Kids y las categorías en directo que deja ver. */
    var kidsMode by mutableStateOf(false)
    /**
     * An empty set is the starting value here and does not by itself mean every category is
     * allowed.
     */
    var kidsAllowedLiveCategories by mutableStateOf<Set<String>>(emptySet())
    /** Vídeo Kids (VOD): categorías de películas y de series que Kids deja ver. */
    var kidsAllowedMovieCategories by mutableStateOf<Set<String>>(emptySet())
    var kidsAllowedSeriesCategories by mutableStateOf<Set<String>>(emptySet())

    /** Categorías que se ven en el Inicio, por tipo (Live/Movie/Series). */
    var homeCategoriesLive by mutableStateOf<Set<String>>(emptySet())
    /**
     * Each home category set is held per content type so the types can be filtered on their own.
     */
    var homeCategoriesMovie by mutableStateOf<Set<String>>(emptySet())
    var homeCategoriesSeries by mutableStateOf<Set<String>>(emptySet())

    /** Modo Kids desbloqueado. */
    var kidsUnlocked by mutableStateOf(false)

    /** Onboarding de la portada visto. */
    var onboardingSeen by mutableStateOf(false)

    /** Escala de toda la UI. */
    var uiScale by mutableStateOf(1f)

    /** Idioma de la app. */
    var language by mutableStateOf(com.example.iptv.i18n.detectSystemLanguage())

    /** Cambia el idioma y lo persiste. */
    fun changeLanguage(lang: Language) {
        // Returning early on an unchanged language skips a needless recomposition and a redundant
        // persist() write.
        if (lang == language) return
        language = lang
        // persist() runs after the state is assigned, so whatever it saves already holds the new
        // language.
        persist()
    }

    /** Overlay del onboarding sobre la portada. */
    var showOnboarding by mutableStateOf(false)

    /** Filtro de contenidos y su número de versión. */
    var contentFilter by mutableStateOf(com.example.iptv.data.ContentFilterPrefs.current())
        private set
    /**
     * filterVersion can only be bumped inside this class, so a watcher can spot a new filter even
     * when the prefs object compares equal.
     */
    var filterVersion by mutableStateOf(0)
        private set

    /** Bump para pedir un recálculo de Inicio. */
    var refreshToken by mutableStateOf(0)

    /** Texto de búsqueda global. */
    var searchQuery by mutableStateOf("")

    /** Pide llevar el foco al campo de búsqueda. */
    var pendingSearchFocus by mutableStateOf(false)

    /** Historial de búsquedas. */
    var searchHistory by mutableStateOf<List<String>>(emptyList())

    /** Reproductor en miniatura activo; null = ninguno. */
    var miniPlayer by mutableStateOf<MiniPlayer?>(null)

    /** Manejador de «atrás» propio de la pantalla actual. */
    var screenBackHandler by mutableStateOf<(() -> Boolean)?>(null)

    /** True tras comprobar el acceso. */
    var accessChecked by mutableStateOf(false)
        private set

}

/** Vídeo en miniatura. `playlistId` guarda qué playlist corre. */
data class MiniPlayer(
    val channel: Content,
    val title: String,
    val isSeries: Boolean = false,
    val playlistId: Long,
    val agencyKey: String? = null,
    val agencyName: String? = null,
)

/**
 * Reading this local with no provider fails fast with an error, since there is no sensible default
 * AppState; any composable that reads it must sit under a provider.
 */
val LocalAppState = staticCompositionLocalOf<AppState> { error("AppState missing") }
/**
 * Unlike LocalAppState, a missing provider here yields an empty set, so readers just see no
 * progress instead of crashing.
 */
val LocalProgress = staticCompositionLocalOf<Set<Int>> { emptySet() }

/**
 * Falls back to noopNetworkStatus when no provider is present, so previews and tests can compose
 * without a real network monitor.
 */
val LocalNetworkStatus = staticCompositionLocalOf<NetworkStatus> { noopNetworkStatus }
