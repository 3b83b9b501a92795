/*
 * A player options dropdown that works in pages. The overview page lists the options, picking one
 * switches page to its list, and picking a value calls the matching Player setter and closes the
 * menu. open and page are local state. The current speed and resize mode come from the state
 * passed in, while the track lists and current tracks are asked of the player on each composition.
 */
package com.example.iptv.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.iptv.player.PLAYER_SPEEDS
import com.example.iptv.player.Player
import com.example.iptv.player.PlayerState
import com.example.iptv.player.ResizeMode
import com.example.iptv.player.nearestSpeedIndex

// The menu's pages: the overview, then one list per option.
private enum class OptionsPage { Speed, Resize, Audio, Subtitles, Video }

/**
 * The player's options: speed (not for live), resize mode, and the audio, subtitle and video
 * tracks the player reports. [anchor] draws the button and gets the call that opens the menu;
 * [onOpenChange] hears every open and close.
 */
@Composable
fun PlayerOptionsMenu(
    player: Player,
    state: PlayerState,
    isLive: Boolean,
    onOpenChange: (Boolean) -> Unit,
    anchor: @Composable (openMenu: () -> Unit) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf<OptionsPage?>(null) }
    // Every open and close goes through here, so page returns to null and the next open starts on
    // the overview; onOpenChange hears the change even when the menu is dismissed.
    val setOpen = { o: Boolean -> open = o; page = null; onOpenChange(o) }
    Box {
        anchor { setOpen(true) }
        DropdownMenu(expanded = open, onDismissRequest = { setOpen(false) }) {
            // The speed label and the check mark use the PLAYER_SPEEDS entry at nearestSpeedIndex,
            // not the raw state.speed.
            val speedIndex = nearestSpeedIndex(state.speed)
            when (page) {
                null -> {
                    // Live streams get no speed entry, matching VideoControls, where the
                    // long-press boost is off for live.
                    if (!isLive) OptionItem("Speed: ${PLAYER_SPEEDS[speedIndex]}×") { page = OptionsPage.Speed }
                    OptionItem("Resize: ${modeLabel(state.resizeMode)}") { page = OptionsPage.Resize }
                    // A track page is offered only when the player reports at least one track of
                    // that kind.
                    if (player.audioTracks().isNotEmpty()) OptionItem("Audio") { page = OptionsPage.Audio }
                    if (player.subtitleTracks().isNotEmpty()) OptionItem("Subtitles") { page = OptionsPage.Subtitles }
                    if (player.videoTracks().isNotEmpty()) OptionItem("Video") { page = OptionsPage.Video }
                }
                OptionsPage.Speed -> PLAYER_SPEEDS.forEachIndexed { i, s ->
                    OptionItem("$s×", i == speedIndex) { player.setSpeed(s); setOpen(false) }
                }
                // ResizeMode.entries lists every mode in declaration order.
                OptionsPage.Resize -> ResizeMode.entries.forEach { mode ->
                    OptionItem(modeLabel(mode), mode == state.resizeMode) { player.setResizeMode(mode); setOpen(false) }
                }
                OptionsPage.Audio -> player.audioTracks().forEach { t ->
                    OptionItem(t.label, t.id == player.currentAudioTrack()) { player.selectAudioTrack(t.id); setOpen(false) }
                }
                OptionsPage.Subtitles -> {
                    // "Off" selects null and carries the check mark when no subtitle track is
                    // current.
                    OptionItem("Off", player.currentSubtitleTrack() == null) { player.selectSubtitleTrack(null); setOpen(false) }
                    player.subtitleTracks().forEach { t ->
                        OptionItem(t.label, t.id == player.currentSubtitleTrack()) { player.selectSubtitleTrack(t.id); setOpen(false) }
                    }
                }
                OptionsPage.Video -> player.videoTracks().forEach { t ->
                    OptionItem(t.label, t.id == player.currentVideoTrack()) { player.selectVideoTrack(t.id); setOpen(false) }
                }
            }
        }
    }
}

@Composable
private fun OptionItem(text: String, selected: Boolean = false, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        trailingIcon = if (selected) ({ Icon(Icons.Filled.Check, "Selected") }) else null,
    )
}

/**
 * FIT gives "Fit" and STRETCH gives "Stretch".
 */
private fun modeLabel(mode: ResizeMode): String = mode.name.lowercase().replaceFirstChar { it.uppercase() }
