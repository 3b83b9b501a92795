package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.iptv.player.Player
import com.example.iptv.player.VideoPlayer
import com.example.iptv.player.ui.PlayerOptionsMenu
import com.example.iptv.state.AppState
import com.example.iptv.state.MiniPlayer
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsCompact
import com.example.iptv.ui.LocalIsTv
import kotlinx.coroutines.delay

// Floating player pinned bottom-right. Pinch or two-finger drag on the video resizes
// or moves it; the corner handle resizes. Records watch progress for non-live streams.
@Composable
fun BoxScope.MiniPlayerOverlay(state: AppState, mini: MiniPlayer, player: Player) {
    val compact = LocalIsCompact.current
    val isTv = LocalIsTv.current

    val minW = if (compact) 225f else 240f
    val maxW = if (compact) 380f else 560f
    var widthDp by remember { mutableStateOf(if (compact) 240f else 320f) }
    val density = LocalDensity.current.density
    val windowInfo = LocalWindowInfo.current
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }

    val playerState by player.state

    // Controls overlay; tapping the video toggles it.
    var controlsVisible by remember { mutableStateOf(true) }
    var menuOpen by remember { mutableStateOf(false) }
    var interaction by remember { mutableStateOf(0) }
    // Auto-hide the controls while playing; any interaction restarts the countdown.
    LaunchedEffect(controlsVisible, menuOpen, interaction, playerState.isPlaying) {
        if (controlsVisible && !menuOpen && playerState.isPlaying && !isTv) {
            delay(3500)
            controlsVisible = false
        }
    }
    // Incrementing interaction is what restarts the hide timer even when the controls are already
    // visible.
    val keepAlive: () -> Unit = { controlsVisible = true; interaction++ }
    val playPauseFocus = rememberScreenFocus()

    // Saves watch progress for the given mini player entry.
    val recordProgress = { m: MiniPlayer, pos: Long, dur: Long ->
        state.recordWatchProgress(
            Screen.Player(m.url, m.title, m.subtitle, state.screen, m.isLive,
                posterUrl = m.posterUrl, seriesId = m.seriesId),
            pos, dur,
        )
    }
    if (!mini.isLive) {
        LaunchedEffect(mini.url) {
            while (true) {
                delay(20_000)
                // Save current progress every 20s — no more than 20s of progress lost.
                val st = player.state.value
                // A duration of 0 means nothing is loaded yet, and saving then would record a
                // meaningless position.
                if (st.durationMs > 0) recordProgress(mini, st.positionMs, st.durationMs)
            }
        }
        DisposableEffect(mini.url) {
            onDispose {
                // Fires when this mini-player URL is replaced (next episode starts)
                // or the mini-player closes — save current progress.
                val st = player.state.value
                // This reads the shared player's state at dispose time, so it must run before the
                // next entry's stream replaces that state.
                if (st.durationMs > 0) recordProgress(mini, st.positionMs, st.durationMs)
            }
        }
        // Seek to the saved position once the player knows the duration: the progress saved when
        // this overlay last left (another title played meanwhile), else the start position.
        LaunchedEffect(mini.url) { seekOnceLoaded(player, state.resumePositionFor(mini.url).takeIf { it > 0 } ?: mini.startPositionMs) }
    }
    // Expand back to the full screen player, preserving the seek position. The file
    // is already loaded in the shared player, so resume from its current position.
    val expand = {
        state.screen = Screen.Player(mini.url, mini.title, mini.subtitle, state.screen,
            mini.isLive, player.state.value.positionMs, mini.posterUrl, mini.playlist, mini.playlistIndex, mini.seriesId)
        state.miniPlayer = null
    }

    // This is false when playlistIndex is out of range, for example -1, which also covers an empty
    // playlist. Prev and Next then fall back to seeking.
    val hasPlaylist = mini.playlistIndex in mini.playlist.indices
    // Episode nav: load the target episode into this same mini player.
    val goEpisode = { i: Int ->
        val ep = mini.playlist[i]
        state.miniPlayer = mini.copy(url = ep.streamUrl, title = ep.title, subtitle = ep.subtitle,
            startPositionMs = state.resumePositionFor(ep.streamUrl), posterUrl = ep.posterUrl ?: mini.posterUrl, playlistIndex = i)
    }
    // Skip targets: episode when a playlist exists, otherwise ±10s via player seeks.
    val onPrev = { keepAlive(); if (hasPlaylist && mini.playlistIndex > 0) goEpisode(mini.playlistIndex - 1)
    else { val st = player.state.value; player.seekTo((st.positionMs - 10_000).coerceAtLeast(0)) } }
    // The forward seek is capped at the duration only when the duration is known. The backward
    // seek in onPrev is floored at 0.
    val onNext = { keepAlive(); if (hasPlaylist && mini.playlistIndex < mini.playlist.size - 1) goEpisode(mini.playlistIndex + 1)
    else { val st = player.state.value; val t = st.positionMs + 10_000; player.seekTo(if (st.durationMs > 0) t.coerceAtMost(st.durationMs) else t) } }

    Box(
        Modifier
            .align(Alignment.BottomEnd)
            .offset(x = offsetX.dp, y = offsetY.dp)
            .padding(12.dp)
            .width(widthDp.dp)
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black)
            .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp))
            .onPreviewKeyEvent { ev ->
                val isBack = ev.key == Key.Back || ev.key == Key.Escape
                // The key is consumed on both down and up so the release doesn't also trigger back
                // navigation elsewhere. The player closes only on key down.
                if (isBack && ev.type == KeyEventType.KeyDown) state.miniPlayer = null
                isBack
            },
    ) {
        // Video below the controls.
        VideoPlayer(player, Modifier.fillMaxSize(), decorated = false, isLive = mini.isLive)
        if (!isTv) {
            // Gesture layer over the video: a tap toggles the controls, a pinch resizes
            // the player and a two-finger drag moves it within the window. Not on TV.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(minW, maxW) {
                        // Keyed on the width limits, so a switch between compact and wide
                        // restarts the detector with the new ones; the offsets are read through
                        // state and stay current.
                        detectTransformGestures { _, pan, zoom, _ ->
                            if (zoom != 1f) widthDp = (widthDp * zoom).coerceIn(minW, maxW)
                            val playerH = widthDp * 9f / 16f
                            val screenWDp = windowInfo.containerSize.width / density     // viewport, dp
                            val screenHDp = windowInfo.containerSize.height / density
                            // Offsets are ≤ 0 (the anchor is bottom-end) and clamped so the
                            // player stays on screen.
                            val minX = -(screenWDp - widthDp - 24f).coerceAtLeast(0f)
                            val minY = -(screenHDp - playerH - 24f).coerceAtLeast(0f)
                            // Pan arrives in pixels while the offsets are in dp, so it is divided
                            // by density before clamping.
                            offsetX = (offsetX + pan.x / density).coerceIn(minX, 0f)
                            offsetY = (offsetY + pan.y / density).coerceIn(minY, 0f)
                        }
                    }
                    .pointerInput(Unit) {
                        detectTapGestures {
                            controlsVisible = !controlsVisible
                            // Showing the controls bumps interaction so the hide timer starts
                            // fresh. Hiding them needs no timer.
                            if (controlsVisible) interaction++
                        }
                    },
            )
        }
        if (controlsVisible) {
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.38f)))
            // Layered controls sized to the mini player:
            //   top    — options + close
            //   middle — fullscreen
            //   bottom — skip / play / skip
            Column(
                Modifier.matchParentSize().padding(6.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    PlayerOptionsMenu(
                        player = player, state = playerState, isLive = mini.isLive,
                        onOpenChange = { open -> menuOpen = open; if (open) controlsVisible = true },
                    ) { openMenu ->
                        MiniControl(Icons.Filled.Settings, "Options", 30.dp, 18.dp) { openMenu(); keepAlive() }
                    }
                    MiniControl(Icons.Filled.Close, "Close", 30.dp, 18.dp) { state.miniPlayer = null }
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    MiniControl(Icons.Filled.Fullscreen, "Full screen", 38.dp, 24.dp) { expand() }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    MiniControl(Icons.Filled.SkipPrevious, "Previous", 36.dp, 22.dp, onClick = onPrev); Spacer(Modifier.width(if (compact) 14.dp else 22.dp))
                    // Focus anchor for the remote on TV.
                    MiniControl(
                        if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (playerState.isPlaying) "Pause" else "Play", 42.dp, 26.dp,
                        modifier = if (isTv) Modifier.focusRequester(playPauseFocus) else Modifier,
                    ) { player.togglePlayPause(); keepAlive() }
                    Spacer(Modifier.width(if (compact) 14.dp else 22.dp))
                    MiniControl(Icons.Filled.SkipNext, "Next", 36.dp, 22.dp, onClick = onNext)
                }
            }
        }
        // Corner resize handle, shown on wide non-TV layouts.
        if (!compact && !isTv) {
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .padding(5.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.40f))
                .pointerInput(Unit) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Drag right to shrink, left to grow (anchored bottom-end).
                        widthDp = (widthDp - drag.x / density).coerceIn(minW, maxW)
                        keepAlive()
                    }
                },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.OpenInFull, "Resize", Modifier.size(13.dp), tint = Color.White.copy(alpha = 0.85f)) }
        }
    }
}

/** Small glyph button used by the mini player's control bar. */
@Composable
private fun MiniControl(icon: ImageVector, label: String, box: Dp, glyph: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.size(box)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(glyph), tint = Color.White)
    }
}

/** Seeks [player] to [startAt] (when positive) once it knows the duration of what it opened. */
internal suspend fun seekOnceLoaded(player: Player, startAt: Long) {
    if (startAt > 0) {
        // Wait for the player to report a known duration (load complete), up to 50 tries.
        var retries = 0
        // Seeking before the duration is known may be ignored. After 50 tries, about 5
        // seconds, the seek is attempted anyway.
        while (player.state.value.durationMs <= 0 && retries < 50) {
            delay(100); retries++
        }
        player.seekTo(startAt)
    }
}
