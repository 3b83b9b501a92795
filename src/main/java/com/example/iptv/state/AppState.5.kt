package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.iptv.data.ScheduledReminder
import com.example.iptv.data.WatchProgress

/**
 * Gives the categories of the section in kind. A section not loaded yet gives an empty list, so
 * callers never see null.
 */
internal val AppState.currentCategories: List<Category>
    get() = categoriesByType[kind] ?: emptyList()

class AppState {
    var screen by mutableStateOf(Screen.LAUNCHER)
    var error by mutableStateOf<String?>(null)
    var showAddPlaylist by mutableStateOf(false)
    var showAbout by mutableStateOf(false)

    var dns by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")

    // Width to height in pixels, 1280 by 720 until the real frame size is set.
    var framePx by mutableStateOf(1280 to 720)     // for adaptive image sizing

    // Which section the browse screen is showing.
    var kind by mutableStateOf("live")
    // Categories + streams for the section being browsed, and the active category.
    val categoriesByType by mutableStateOf(mutableStateMapOf<String, List<Category>>())
    var activeCategoryId by mutableStateOf<String?>(null)
    var streams by mutableStateOf<List<StreamItem>>(emptyList())
    var browseLoading by mutableStateOf(false)
    var browseLoadingMore by mutableStateOf(false)     // "load more" appends, doesn't block
    // Starts at 60 items. It is raised while scrolling so long VOD and series lists are not all
    // drawn at once.
    var moviesVisibleCount by mutableStateOf(60)      // VOD/series render incrementally as you scroll
    // Only holds ids already added to streams, so a "load more" page skips anything shown. It is a
    // plain set, not Compose state, so changing it alone redraws nothing.
    val seenStreamIds = HashSet<Int>()                 // so "load more" only appends new
    var searchQuery by mutableStateOf("")
    // Null and an empty list mean different things: null shows the normal browse list, and an
    // empty list shows a "no results" state.
    var searchResults by mutableStateOf<List<StreamItem>?>(null)   // null = idle, [] = none

    // Favorites & recents of the active playlist.
    var favoriteIds by mutableStateOf(setOf<Int>())
    var recentIds by mutableStateOf(setOf<Int>())
    var plLabel by mutableStateOf("")
        // "user@host" of the active playlist
        private set
    // Watch-progress markers: movies by their play url, series by series id.
    var watchedMovieUrls by mutableStateOf(setOf<String>())
    var watchedSeriesIds by mutableStateOf(setOf<Int>())
    // Movies are the entries with no seriesId, matched by play url. Episodes are grouped under
    // their series id in continueSeriesIds, so a series shows once however many episodes are in
    // progress.
    fun continueMovieUrls(): Set<String> = continueWatching.filter { it.seriesId == null }.map { it.url }.toSet()
    fun continueSeriesIds(): Set<Int> = continueWatching.mapNotNull { it.seriesId }.toSet()
    // Last live channel, and the one played before it.
    var lastLiveStreamId by mutableStateOf<Int?>(null)
    var lastLiveName by mutableStateOf("Channel")
    var lastLiveNum by mutableStateOf(0)
    var lastLiveLogo by mutableStateOf<String?>(null)
    var lastLiveSource by mutableStateOf<String?>(null)
    var lastLiveCategoryId by mutableStateOf<String?>(null)
    var previousLiveStreamId by mutableStateOf<Int?>(null)   // previous channel
        private set
    var liveState by mutableStateOf<LiveState?>(null)

    // Settings.
    var guideBackToHome by mutableStateOf(false)   // guide Back returns to the launcher, not the guide
    var autoOpenLastChannel by mutableStateOf(false)  // open the last channel on the next start
    var language by mutableStateOf("يکصژذ")
    var rememberPayer by mutableStateOf(false)
    var contactEmail by mutableStateOf<String?>(null)
        private set
    var reminderKeywords by mutableStateOf<List<String>>(emptyList())      // reminder when a title containing one airs
        private set
    var reminderLeadMinutes by mutableStateOf(10)
        private set
    var scheduledReminders by mutableStateOf<List<ScheduledReminder>>(emptyList())  // the reminder plan
        private set
    var remindersScanning by mutableStateOf(false)         // first plan still being built
        private set
    var remindersNoGuide by mutableStateOf(false)          // the playlist has no guide — reminders can't work
        private set
    var continueWatching by mutableStateOf<List<WatchProgress>>(emptyList())  // in-progress movies & episodes
    var contentInitialized by mutableStateOf(false)   // first VOD/series fetch done
    var categoriesLoading by mutableStateOf(false)  // category prefetch in flight
    var startOnLiveTv by mutableStateOf(false)  // the app's first screen is Live TV
        private set
    var homeStyle by mutableStateOf(HomeStyle.NONE)  // which launcher style the home uses
        private set
    var homeStyleAsked by mutableStateOf(false)
        private set
    var hiddenHomeSections by mutableStateOf<Set<String>>(setOf())
    var lastDevicePlaylistId by mutableStateOf<String?>(null)
    var lastDevicePlaylistName by mutableStateOf("Playlist")
    var deviceSlotTap by mutableStateOf(0)
    var deviceSlotLast by mutableStateOf(0L)

    var lastDevicePlaylistPin by mutableStateOf<String?>(null)

    // Add-playlist dialog.
    var showAddPlaylistDialog by mutableStateOf(false)

    // Last opened M3U playlist.
    var lastM3uUrl by mutableStateOf<String?>(null)
    var lastM3uName by mutableStateOf("My Playlist")

    // Play url of the last live channel.
    private var lastLivePlayUrl by mutableStateOf<String?>(null)

    // The state map can be changed in place but is exposed read-only as Map, so writers have to
    // cast it or call a method of the class.
    val introSkips by mutableStateOf<Map<Int, Long>>(mutableStateMapOf())     // vod id → intro skip position
}
