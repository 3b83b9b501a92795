package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.domain.Channel
import com.example.iptv.i18n.tr
import com.example.iptv.player.DesktopWindowControl
import com.example.iptv.player.FloatingPlayback
import com.example.iptv.player.SkipPill
import com.example.iptv.player.VideoPlayer
import com.example.iptv.player.rememberCastLauncher
import com.example.iptv.player.rememberFloatingLauncher
import com.example.iptv.player.setAppFullscreen
import com.example.iptv.player.ui.PlayerOptionsMenu
import com.example.iptv.player.ui.SeekKeyHandler
import com.example.iptv.player.ui.requestLandingFocus
import com.example.iptv.state.AppState
import com.example.iptv.state.ChannelDigit
import com.example.iptv.state.ChannelNumbers
import com.example.iptv.state.MiniPlayer
import com.example.iptv.state.PlaylistEntry
import com.example.iptv.state.Screen
import com.example.iptv.state.channelDigit
import com.example.iptv.state.hasEpisodeList
import com.example.iptv.state.popScreen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.ScreenBackHandler
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.RemoteDigitKeys
import com.example.iptv.ui.components.seekOnceLoaded
import kotlinx.coroutines.delay

/**
 * The full-window player over the shared engine the root opens for [target]: title bar, the
 * playlist's previous/next, the episodes or channels list, channel numbers typed on the keys,
 * fullscreen, the mini player, the floating window, the external player and an episode's Skip intro.
 */
@Composable
fun PlayerScreen(state: AppState, target: Screen.Player, contentModifier: Modifier) {
    val isTv = LocalIsTv.current
    // Leaving the player restores the windowed display.
    DisposableEffect(Unit) { ImmersiveModeDisposer(isTv) }
    val engine = FloatingPlayback.engine
    if (engine == null) {
        Box(contentModifier.fillMaxSize().background(Color.Black))
        return
    }
    // Progress is saved when this entry is left, and every 20 s while it plays.
    DisposableEffect(target) { WatchProgressDisposer(engine, state, target) }
    if (!target.isLive) LaunchedEffect(target) {
        while (true) {
            delay(20_000)
            val st = engine.state.value
            if (st.durationMs > 0) state.recordWatchProgress(target, st.positionMs, st.durationMs)
        }
    }
    // Seek to the start position once the engine knows the duration (as the mini player does).
    LaunchedEffect(target.streamUrl) { seekOnceLoaded(engine, target.startPositionMs) }
    val playlist = target.playlist
    val hasPlaylist = target.playlistIndex in playlist.indices
    // Plays entry i of list in this player; a live switch is recorded as the chosen channel.
    val playAt = { list: List<PlaylistEntry>, i: Int ->
        val e = list[i]
        val id = e.channelStreamId
        if (target.isLive && id != null) state.recordLastLiveChannel(Channel(id, e.channelNum, e.title, e.posterUrl, null, null), e.streamUrl)
        state.screen = target.copy(
            streamUrl = e.streamUrl, title = e.title, subtitle = e.subtitle,
            startPositionMs = if (target.isLive) 0L else state.resumePositionFor(e.streamUrl),
            posterUrl = e.posterUrl ?: target.posterUrl, playlist = list, playlistIndex = i,
        )
    }
    val numbers = remember(playlist) { ChannelNumbers(playlist) }
    val digitKeys = remember { RemoteDigitKeys() }
    var typed by remember { mutableStateOf("") }
    val jumpTo = { digits: String ->
        typed = ""
        val i = numbers.indexOf(digits.toInt())
        if (i >= 0) playAt(playlist, i)
    }
    // A number still being typed is taken after a short pause.
    LaunchedEffect(typed) {
        if (typed.isNotEmpty()) { delay(2_000); jumpTo(typed) }
    }
    val onDigit = { d: String ->
        when (val r = channelDigit(typed, d.toInt(), numbers)) {
            is ChannelDigit.Typing -> typed = r.digits
            is ChannelDigit.Complete -> jumpTo(r.digits)
            ChannelDigit.Previous -> {
                val prev = state.previousLiveChannelId()
                val i = if (prev == null) -1 else playlist.indexOfFirst { it.channelStreamId == prev }
                if (i >= 0) playAt(playlist, i)
            }
        }
    }
    var listOpen by remember { mutableStateOf(false) }
    ScreenBackHandler(state, listOpen) { listOpen = false }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    val ps by engine.state
    // Skip intro on an episode: to the series' remembered point, else introSkipSeconds ahead; where it lands is remembered.
    val seriesId = target.seriesId
    val introTo = seriesId?.let { id ->
        state.introSkipFor(id) ?: (ps.positionMs + state.introSkipSeconds * 1000L).takeIf { state.introSkipSeconds > 0 }
    }
    val pill = if (introTo != null && ps.durationMs > 0 && ps.positionMs < introTo) SkipPill.Intro else null
    Box(
        contentModifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onPreviewKeyEvent { ev ->
                when (playerKeyAction(ev)) {
                    PlayerKeyAction.TogglePlayPause -> { engine.togglePlayPause(); true }
                    PlayerKeyAction.Swallow -> true
                    PlayerKeyAction.PassThrough ->
                        target.isLive && hasPlaylist && digitKeys.onKeyEvent(ev.key, ev.type, onDigit)
                }
            }
            .onKeyEvent(SeekKeyHandler { forward ->
                engine.seekTo((engine.state.value.positionMs + if (forward) 10_000 else -10_000).coerceAtLeast(0))
            })
            .focusable(),
    ) {
        VideoPlayer(engine, Modifier.fillMaxSize(), decorated = true, isLive = target.isLive)
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.4f)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlayerIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") { state.popScreen() }
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(target.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                if (target.subtitle.isNotBlank()) Text(target.subtitle, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
            }
            if (hasPlaylist) {
                PlayerIcon(Icons.Filled.SkipPrevious, "Previous") { if (target.playlistIndex > 0) playAt(playlist, target.playlistIndex - 1) }
                PlayerIcon(Icons.Filled.SkipNext, "Next") { if (target.playlistIndex < playlist.lastIndex) playAt(playlist, target.playlistIndex + 1) }
                if (target.isLive || hasEpisodeList(target)) PlayerIcon(Icons.AutoMirrored.Filled.List, "List") { listOpen = !listOpen }
            }
            PlayerOptionsMenu(engine, ps, target.isLive, onOpenChange = {}) { open -> PlayerIcon(Icons.Filled.Settings, "Options", open) }
            rememberCastLauncher()?.let { cast ->
                PlayerIcon(Icons.Filled.Cast, cast.label) { cast.cast(target.streamUrl, target.title, target.isLive, false) }
            }
            val floating = rememberFloatingLauncher()
            if (floating != null) PlayerIcon(Icons.Filled.PictureInPictureAlt, "Floating window") {
                floating.open(target.streamUrl, target.title, target.isLive, engine.state.value.positionMs)
                if (floating.popsHostScreen) state.popScreen()
            }
            PlayerIcon(Icons.Filled.PictureInPicture, "Mini player") {
                state.miniPlayer = MiniPlayer(
                    target.streamUrl, target.title, target.subtitle, target.isLive, engine.state.value.positionMs,
                    target.posterUrl, target.playlist, target.playlistIndex, target.seriesId,
                )
                state.popScreen()
            }
            PlayerIcon(if (DesktopWindowControl.fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, "Full screen") {
                setAppFullscreen(!DesktopWindowControl.fullscreen)
            }
        }
        if (typed.isNotEmpty()) {
            Text(typed, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopEnd).padding(top = 72.dp, end = 24.dp))
        }
        if (pill == SkipPill.Intro && seriesId != null && introTo != null) PrimaryButton(
            tr("s_player_skip_intro"), Icons.Filled.FastForward,
            { engine.seekTo(introTo); state.setIntroSkip(seriesId, introTo) },
            Modifier.align(Alignment.BottomEnd).padding(end = 24.dp, bottom = 72.dp),
        )
        if (listOpen) PlayerList(state, target, isTv, playAt, numbers) { listOpen = false }
    }
}

/** The key's action: Space and the play/pause key toggle playback on press and are swallowed on release. */
private fun playerKeyAction(ev: KeyEvent): PlayerKeyAction = when {
    ev.key != Key.Spacebar && ev.key != Key.MediaPlayPause -> PlayerKeyAction.PassThrough
    ev.type == KeyEventType.KeyDown -> PlayerKeyAction.TogglePlayPause
    else -> PlayerKeyAction.Swallow
}

/** The side panel: the series' episodes, or the live channels with their numbers. */
@Composable
private fun androidx.compose.foundation.layout.BoxScope.PlayerList(
    state: AppState,
    target: Screen.Player,
    isTv: Boolean,
    playAt: (List<PlaylistEntry>, Int) -> Unit,
    numbers: ChannelNumbers,
    close: () -> Unit,
) {
    val playlist = target.playlist
    val landing = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestLandingFocus(isTv, landing) }
    val pick = { list: List<PlaylistEntry>, i: Int -> close(); playAt(list, i) }
    LazyColumn(
        Modifier
            .align(Alignment.CenterEnd)
            .width(340.dp)
            .fillMaxHeight()
            .background(NasaColors.bg1.copy(alpha = 0.92f))
            .pointerInput(Unit, if (target.isLive) ChannelListTapHandler else EpisodeTapHandler)
            .pointerInput(Unit, if (target.isLive) ChannelListDragHandler else EpisodeListDragHandler),
    ) {
        if (target.isLive) {
            val row = PlayerChannelListItem(playlist, target.playlistIndex, landing, playlist, { i -> pick(playlist, i) }, numbers::numberAt)
            items(playlist.size, key = ChannelListItemKey({ i, _ -> i }, playlist), contentType = ChannelListItemContentType(playlist)) { i ->
                row(this, i)
            }
        } else {
            items(
                playlist.size,
                key = EpisodeItemKey({ i, _ -> i }, playlist),
                contentType = EpisodeContentType(playlist),
                itemContent = EpisodeListOverlayItem(
                    playlist, true, target, target.playlistIndex, landing, playlist,
                    { i -> pick(playlist, i) }, pick,
                    { url -> state.continueWatching.firstOrNull { it.url == url }?.let { (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) } },
                ),
            )
        }
    }
}

@Composable
private fun PlayerIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, label, tint = Color.White) }
}
