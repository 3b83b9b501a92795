/*
 * Shows four live channels at once in a 2×2 grid, with an overlay list for filling an empty slot.
 * The slot contents and the slot whose sound is on are kept in AppState as multiViewChannels and
 * multiViewAudioSlot; the screen reads and writes them directly. The picker's channel list is
 * loaded locally from the repository. Each filled slot gets its own player keyed to its channel,
 * opens the channel's live URL and mutes itself unless it is the audio slot.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.domain.Channel
import com.example.iptv.i18n.tr
import com.example.iptv.player.VideoPlayer
import com.example.iptv.player.rememberPlayer
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.ScreenBackHandler
import kotlinx.coroutines.ensureActive

/** Multi-view: four live slots in a 2×2 grid, each with its own player; only the audio slot is heard. */
@Composable
fun MultiViewScreen(state: AppState, contentModifier: Modifier) {
    val repo = state.repository
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // The slot an empty tile asked to fill; null while no picker is open.
    var picking by remember { mutableStateOf<Int?>(null) }
    // runCatching also swallows cancellation, so ensureActive runs on the result before it is
    // assigned. A cancelled load then throws instead of writing an empty list, while a real
    // failure leaves the picker empty.
    LaunchedEffect(repo) {
        if (repo != null) channels = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList()).also { ensureActive() }
    }
    // Handed whether a picker is open and a lambda that closes it.
    ScreenBackHandler(state, picking != null) { picking = null }
    Box(contentModifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            for (row in 0..1) Row(Modifier.weight(1f).fillMaxWidth()) {
                // Slots are numbered row by row: row 1, column 0 gives 1 * 2 + 0 = 2.
                for (col in 0..1) MultiViewSlot(state, row * 2 + col, Modifier.weight(1f).fillMaxHeight()) { picking = row * 2 + col }
            }
        }
        // A local copy lets the null check smart-cast; the delegated picking property cannot be
        // smart-cast.
        val slot = picking
        if (slot != null) {
            // Declared after the grid inside the Box, so the list draws on top of the tiles.
            LazyColumn(Modifier.align(Alignment.Center).width(360.dp).fillMaxHeight(0.8f).background(NasaColors.bg1)) {
                items(channels, key = { it.streamId }) { ch ->
                    Text(
                        ch.name,
                        color = NasaColors.text0,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable { state.multiViewChannels[slot] = ch; picking = null }.padding(16.dp),
                    )
                }
            }
        }
    }
}

/**
 * One grid tile: an add button when empty, otherwise the playing channel with a tap-for-audio
 * layer and a header showing the mute state, name and close button.
 */
@Composable
private fun MultiViewSlot(state: AppState, i: Int, modifier: Modifier, onPick: () -> Unit) {
    val ch = state.multiViewChannels[i]
    val audio = state.multiViewAudioSlot == i
    // The accent border marks the audio slot only while it holds a channel.
    Box(modifier.padding(2.dp).border(2.dp, if (audio && ch != null) NasaColors.accent else NasaColors.line)) {
        if (ch == null) {
            Box(Modifier.fillMaxSize().clickable(onClick = onPick), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Add, tr("s_multiview_add_channel"), tint = NasaColors.text2, modifier = Modifier.size(48.dp))
            }
        } else key(ch.streamId) {
            val player = rememberPlayer()
            // Null when there is no repository; the effect below then never opens anything.
            val url = remember(ch) { state.repository?.liveUrl(ch) }
            LaunchedEffect(player, url) { if (url != null) player.reopen(url) }
            val ps by player.state
            // Applied again once playing, as the audio output only takes the mute from then on.
            LaunchedEffect(player, audio, ps.isPlaying) { player.setMuted(!audio) }
            VideoPlayer(player, Modifier.fillMaxSize(), decorated = false, isLive = true)
            // This transparent layer sits above the video, so a tap anywhere makes this the audio
            // slot. The header row comes later and stays reachable on top of it.
            Box(Modifier.matchParentSize().clickable { state.multiViewAudioSlot = i })
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.4f)), verticalAlignment = Alignment.CenterVertically) {
                // The icon follows the player's reported mute state rather than the audio flag, so
                // it changes only once the player applies the mute.
                Icon(if (ps.isMuted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, if (ps.isMuted) "Muted" else "Sound on", tint = Color.White, modifier = Modifier.padding(8.dp).size(18.dp))
                Text(ch.name, color = Color.White, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
                // Clearing the slot swaps the keyed block for the add tile, so its player leaves
                // composition along with it.
                IconButton(onClick = { state.multiViewChannels[i] = null }) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
            }
        }
    }
}
