package com.example.iptv.state

import com.example.iptv.data.WatchProgress
import com.example.iptv.data.callLicense
import com.example.iptv.domain.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// This file is an excerpt of the AppState class: it holds the settings updates and the
// live-channel, home-screen and start-screen handling. Members used here but declared in
// other parts of the class:
//   var screen: Screen
//   val repository: IptvRepository?
//   var selectedChannel: Channel?
//   var notificationsEnabled: Boolean (private set)
//   var contactEmail: String? (private set)
//   var lastLiveStreamId: Int?
//   var lastLiveName: String
//   var lastLiveNum: Int
//   var lastLiveLogo: String?
//   var lastLiveSource: String?
//   var lastLiveCategoryId: String?
//   var previousLiveStreamId: Int? (private set)
//   var autoOpenLastChannel: Boolean
//   var startOnLiveTv: Boolean (private set)
//   var homeStyle: HomeStyle (private set)
//   var homeStyleAsked: Boolean (private set)
//   var hiddenHomeSections: Set<String>
//   private var lastLivePlayUrl: String?
//   val downloads: DownloadController
//   var downloadQueueMode: Boolean (private set)
//   val kidsMode: Boolean
//   val licenseKey: String
//   val deviceId: String
//   val demoMode: Boolean
//   val accountSyncPromptDue: Boolean
//   fun persist()
class AppState(
) {
    private var lastChosenLiveId: Int? = null

    private var lastChosenLiveSource: String? = null

    private var previousLiveSource: String? = null

    private var autoOpenConsumed = false

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its other jobs.
     * Coroutines run on the main dispatcher, so they can assign screen directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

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
        downloads.setQueueDownloads(enabled)
        persist()
    }

    fun resumeWatching(wp: WatchProgress) {
        // Kids mode never opens a resume from watch progress.
        if (kidsMode) return
        val r = repository
        val sid = wp.seriesId
        if (sid != null && r != null) {
            scope.launch {
                screen = Screen.Player(
                    streamUrl = wp.url,
                    title = wp.title,
                    subtitle = wp.subtitle,
                    returnTo = Screen.Home,
                    isLive = false,
                    startMs = wp.positionMs,
                    posterUrl = wp.posterUrl,
                    playlist = null,
                    playlistIndex = 0,
                    resumeSeriesId = sid,
                    streamId = 0L,
                )
            }
            return
        }
        screen = Screen.Player(
            streamUrl = wp.url,
            title = wp.title,
            subtitle = wp.subtitle,
            returnTo = Screen.Home,
            isLive = false,
            startMs = wp.positionMs,
            posterUrl = wp.posterUrl,
            resumeSeriesId = sid,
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

    /** Content-source key for the provider whose playlist is loaded. */
    private var activeContentSource: String? = null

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
            upgradeLivePlayerToAllChannelsSuspend(r, this@AppState, streamId, url)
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
                logoUrl = ch.streamIcon,
                streamId = ch.streamId,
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

}
