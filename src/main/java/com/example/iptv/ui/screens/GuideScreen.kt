/*
 * Draws a two-pane TV guide: the live channels of state.lastLiveCategoryId on the left and the
 * selected channel's full EPG on the right. Two effects are chained through selected. The first
 * reloads channels when the repository, refresh token or filter version changes and then reselects
 * a channel. Each new selection, from a tap or from that reselection, restarts the second effect,
 * which loads the schedule. Tapping a programme opens the player on a timeshift URL for that slot.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.currentUnixSeconds
import com.example.iptv.domain.Channel
import com.example.iptv.domain.EpgEntry
import com.example.iptv.formatLocalHm
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.ShellTopLeadIn
import kotlinx.coroutines.ensureActive

/** TV guide: the channels of the last Live category beside the picked channel's programmes. */
@Composable
fun GuideScreen(state: AppState, contentModifier: Modifier) {
    val repo = state.repository
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // Starts from state.selectedChannel, but later picks stay local to this screen and are not
    // written back here.
    var selected by remember { mutableStateOf(state.selectedChannel) }
    var schedule by remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    // ensureActive: a load cancelled by a newer key writes nothing over the newer one's result.
    LaunchedEffect(repo, state.refreshToken, state.filterVersion) {
        // Without a repository the lists keep whatever they held.
        if (repo == null) return@LaunchedEffect
        // A failed request gives an empty list, which then clears selected and, through the second
        // effect, the schedule.
        channels = runCatching { repo.liveStreams(state.lastLiveCategoryId) }.getOrDefault(emptyList()).also { ensureActive() }
        // Keeps the same channel by streamId if it survived the reload, otherwise takes the first
        // one, or null when the list is empty. For example, a selected stream 7 that the new
        // filter removed falls back to the list's first channel.
        selected = channels.firstOrNull { it.streamId == selected?.streamId } ?: channels.firstOrNull()
    }
    // Keyed on selected, so a null selection or a missing repository empties the schedule rather
    // than leaving the old channel's programmes.
    LaunchedEffect(repo, selected) {
        val ch = selected
        schedule = if (repo == null || ch == null) emptyList()
        else runCatching { repo.fullEpg(ch.streamId) }.getOrDefault(emptyList()).also { ensureActive() }
    }
    // Taken once per recomposition and not ticking, so the on-air highlight moves only when
    // something else redraws the screen.
    val now = currentUnixSeconds()
    Column(contentModifier) {
        ShellTopLeadIn()
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LazyColumn(Modifier.width(260.dp).fillMaxHeight()) {
                channelItems(channels, { it.streamId.toString() }, selected) { selected = it }
            }
            LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
                // Programmes are keyed by start time and id together.
                scheduleItems(schedule, { "${it.start}:${it.id}" }, now) { e ->
                    val ch = selected ?: return@scheduleItems
                    // The duration is passed in whole minutes by integer division. For example,
                    // 20:00 to 21:30 is 5400 s, which gives 90; leftover seconds are dropped. The
                    // player is opened as not live, with the guide as its back target.
                    val r = repo ?: return@scheduleItems
                    state.screen = Screen.Player(
                        r.timeshiftUrl(ch, e.start, ((e.end - e.start) / 60).toInt()),
                        e.title, ch.name, Screen.Guide, isLive = false,
                    )
                }
            }
        }
    }
}

/** A guide channel row; [isSelected] highlights the channel whose programmes are shown. */
@Composable
internal fun GuideChannelRow(ch: Channel, isSelected: Boolean, onClick: () -> Unit) =
    ChannelRowFrame(ch, isSelected, onClick, 12.dp)

/** One programme: its times and title, the one on air now in the accent, and catch-up when [onCatchUp] is given. */
@Composable
internal fun GuideProgramRow(e: EpgEntry, now: Long, onCatchUp: (() -> Unit)?) {
    // Half-open interval: a programme ending exactly at now is no longer on air, and the one
    // starting at now is.
    val onAir = e.start <= now && now < e.end
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 110dp time column keeps titles aligned whatever the time format's width.
        Text("${formatLocalHm(e.start)} – ${formatLocalHm(e.end)}", color = NasaColors.text2, fontSize = 12.sp, modifier = Modifier.width(110.dp))
        Text(
            e.title,
            color = if (onAir) NasaColors.accent else NasaColors.text0,
            fontSize = 14.sp,
            fontWeight = if (onAir) FontWeight.Bold else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The catch-up button exists only when the caller passes a callback; with null, the row is
        // text only.
        if (onCatchUp != null) PrimaryButton(tr("s_guide_catch_up"), Icons.Filled.History, onCatchUp)
    }
}
