/*
 * Shows a Player's playback in Compose and lets the user steer it. rememberPlayer ties one
 * VlcjPlayer to the composition. VideoPlayer reads the player's state to draw the latest frame, a
 * spinner or an error, and it pauses playback on a lifecycle stop. VideoControls turns taps, long
 * presses, arrow keys, the seek slider and the jump dialog into seekTo, setSpeed and
 * togglePlayPause calls, and the next state then redraws the overlay. clockText and clockMs
 * convert between milliseconds and the h:mm:ss text that the controls show and accept.
 */
package com.example.iptv.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.iptv.i18n.tr
import com.example.iptv.player.ui.SeekKeyHandler
import com.example.iptv.theme.NasaColors

/**
 * The app's [VlcjPlayer]: initialised when it enters composition, released when it leaves.
 */
@Composable
fun rememberPlayer(): VlcjPlayer {
    val player = remember { VlcjPlayer() }
    // The effect is keyed on the remembered player, so initialisation runs once while that player
    // stays in composition rather than on each recomposition; PlayerRelease is the effect's
    // dispose result.
    DisposableEffect(player) {
        initializePlayer(player)
        PlayerRelease(player)
    }
    return player
}

/**
 * The video surface: the player's current frame scaled by its resize mode, a spinner while it
 * buffers and the error text when it fails. [decorated] adds the controls: play/pause, the seek
 * bar and the jump-to-time dialog (not for live), ±10 s on the arrow keys and a long press that
 * boosts the speed.
 */
@Composable
fun VideoPlayer(player: Player, modifier: Modifier = Modifier, decorated: Boolean = true, isLive: Boolean = false) {
    val state by player.state
    // Only a VlcjPlayer supplies frames; for any other Player the box stays black behind the
    // spinner, error and controls.
    val frame = (player as? VlcjPlayer)?.frame?.value

    // Playback pauses when the hosting window stops (minimised or hidden).
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on both the owner and the player, so a new owner or a new player gets a
    // fresh observer. Only ON_STOP is handled: nothing resumes playback when the window comes
    // back.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) player.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (frame != null) {
            Image(
                bitmap = frame,
                contentDescription = "Video",
                modifier = Modifier.fillMaxSize(),
                contentScale = when (state.resizeMode) {
                    // FIT letterboxes the frame, FILL crops it to cover the whole box, and STRETCH
                    // fills the box while ignoring the aspect ratio.
                    ResizeMode.FIT -> ContentScale.Fit
                    ResizeMode.FILL -> ContentScale.Crop
                    ResizeMode.STRETCH -> ContentScale.FillBounds
                },
            )
        }
        val error = state.error
        // An error hides the buffering spinner: when both are set, only the error text shows.
        if (error != null) {
            Text(error, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
        } else if (state.isBuffering) {
            CircularProgressIndicator(color = Color.White)
        }
        // The controls are drawn last in the Box, so they lie above the frame and the overlays.
        if (decorated) VideoControls(player, isLive)
    }
}

@Composable
private fun VideoControls(player: Player, isLive: Boolean) {
    val state by player.state
    // The boost flag and the speed saved before a boost survive recomposition; both are handed to
    // releaseSpeedBoost.
    val speedBoosted = remember { mutableStateOf(false) }
    val boostPrevSpeed = remember { mutableStateOf(1f) }
    var jumpOpen by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxSize()
            .onKeyEvent(SeekKeyHandler { forward ->
                val st = player.state.value
                // Seeks 10 000 ms from the current position, floored at 0: at 4 000 ms, a step
                // back lands on 0.
                player.seekTo((st.positionMs + if (forward) 10_000 else -10_000).coerceAtLeast(0))
            })
            .focusable()
            .pointerInput(player, isLive) {
                // pointerInput is keyed on player and isLive, so the handler restarts when isLive
                // changes instead of keeping the value it first captured. onPress runs on every
                // press down, whether the press becomes a tap or a long press, and it hands the
                // boost state to releaseSpeedBoost.
                detectTapGestures(
                    onPress = { releaseSpeedBoost(speedBoosted, player, boostPrevSpeed) },
                    onTap = { player.togglePlayPause() },
                    onLongPress = {
                        // Live streams play at their own pace: no boost.
                        if (!isLive) {
                            // The speed is saved before setSpeed changes it, so boostSpeedFrom
                            // gets the speed from before the boost.
                            boostPrevSpeed.value = player.state.value.speed
                            speedBoosted.value = true
                            player.setSpeed(boostSpeedFrom(boostPrevSpeed.value))
                        }
                    },
                )
            },
    ) {
        // The speed label shows only during a boost.
        if (speedBoosted.value) {
            Text("${state.speed}×", color = Color.White, fontSize = 16.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(12.dp))
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.4f)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { player.togglePlayPause() }) {
                Icon(
                    if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (state.isPlaying) "Pause" else "Play",
                    tint = Color.White,
                )
            }
            // Live streams and media with no known duration (0 or less) get no clock, no slider
            // and no jump button.
            if (!isLive && state.durationMs > 0) {
                Text(clockText(state.positionMs), color = Color.White, fontSize = 12.sp)
                // The position is clamped into 0..duration so the slider value stays inside its
                // range; each drag step seeks at once.
                Slider(
                    value = state.positionMs.coerceIn(0, state.durationMs).toFloat(),
                    onValueChange = { player.seekTo(it.toLong()) },
                    valueRange = 0f..state.durationMs.toFloat(),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                Text(clockText(state.durationMs), color = Color.White, fontSize = 12.sp)
                IconButton(onClick = { jumpOpen = true }) {
                    Icon(Icons.Filled.AccessTime, tr("s_videoplayer_jump_to_time"), tint = Color.White)
                }
            }
        }
    }
    // A valid jump seeks first and then closes the dialog; dismissing or cancelling only closes
    // it.
    if (jumpOpen) JumpToTimeDialog(state.durationMs, { player.seekTo(it); jumpOpen = false }) { jumpOpen = false }
}

/** Asks for a time (h:mm:ss, m:ss or seconds); only one within [durationMs] can be taken. */
@Composable
private fun JumpToTimeDialog(durationMs: Long, onJump: (Long) -> Unit, onClose: () -> Unit) {
    var typed by remember { mutableStateOf("") }
    // Recomputed on every keystroke. A time past the end yields null and disables the button: with
    // 3 600 000 ms of media, "1:00:01" (3 601 000) is refused.
    val ms = clockMs(typed)?.takeIf { it <= durationMs }
    AlertDialog(
        onDismissRequest = onClose,
        title = VideoPlayerDialogTexts.jumpToTimeTitle,
        text = {
            Box(
                Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp)).background(NasaColors.bg2)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(typed, { typed = it }, Modifier.fillMaxWidth(), singleLine = true,
                    textStyle = TextStyle(color = NasaColors.text0, fontSize = 15.sp), cursorBrush = SolidColor(NasaColors.accent))
            }
        },
        confirmButton = {
            TextButton({ ms?.let(onJump) }, enabled = ms != null) {
                Text(tr("s_videoplayer_jump"), color = if (ms != null) NasaColors.accent else NasaColors.text2)
            }
        },
        dismissButton = { TextButton(onClose) { Text(tr("action_cancel"), color = NasaColors.text2) } },
        containerColor = NasaColors.bg1,
    )
}

/** 65_000 gives "1:05", 3_725_000 gives "1:02:05". */
private fun clockText(ms: Long): String {
    // Only whole seconds are shown, so 59 999 ms shows as "0:59". Minutes are padded to two digits
    // only after an hour part.
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = (s % 60).toString().padStart(2, '0')
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$sec" else "$m:$sec"
}

/** Reads a typed [clockText]: "1:05" gives 65_000, "1:02:05" 3_725_000, "75" 75_000; null when it is no time. */
private fun clockMs(text: String): Long? {
    // Each part must be all digits, which rejects signs such as "+5" that toIntOrNull would
    // accept. An empty part, as in "" or "1:", gives null, and the return inside map makes clockMs
    // return null.
    val n = text.trim().split(':').map { p -> p.toIntOrNull()?.takeIf { p.all(Char::isDigit) } ?: return null }
    // Only the parts after the first are capped at 59, so "90:00" is taken as 90 minutes.
    if (n.size > 3 || n.drop(1).any { it > 59 }) return null
    // A base-60 fold: "1:02:05" gives (1 × 60 + 2) × 60 + 5 = 3725 s, then × 1000.
    return n.fold(0L) { acc, v -> acc * 60 + v } * 1000
}
