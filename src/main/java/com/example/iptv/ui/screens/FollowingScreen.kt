/*
 * Draws the following screen from two lists in AppState: the active inbox of alerts and the list
 * of follows. Each alert is a clickable card that hands its token and title to state.openRoute.
 * Its text is a count line built from the alert kind, plus a few sample lines. The header offers
 * check now, and clear too while any alert is present. Each follow gets an unfollow button that
 * calls toggleFollow with its token.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.data.NOTIF_SAMPLE_LINES
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus

/**
 * Following — the alerts of the followed series and categories (each opens its show or category),
 * the list of follows with unfollow, and a check right now.
 */
@Composable
fun FollowingScreen(state: AppState, contentModifier: Modifier) {
    // Read again on every recomposition, so the cards and the clear button track the inbox as it
    // changes.
    val alerts = state.activeFollowInbox
    Column(
        contentModifier.focusRequester(rememberScreenFocus()).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ShellTopLeadIn()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("follow_following"), color = NasaColors.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // Clear is offered only while there is something to clear; the spacer goes with it so
            // check now keeps its position at the right edge.
            if (alerts.isNotEmpty()) {
                TextAction(tr("following_clear"), NasaColors.text1) { state.clearFollowInbox() }
                Spacer(Modifier.width(8.dp))
            }
            TextAction(tr("s_following_check_now"), NasaColors.accent) { state.checkFollowsNow() }
        }
        for (alert in alerts) {
            // Only "episode" and "series" are matched by name; any other kind is worded as new
            // movies.
            val kind = when (alert.kind) {
                "episode" -> tr("following_new_episodes")
                "series" -> tr("following_new_series")
                else -> tr("following_new_movies")
            }
            // For example, addedCount 3 with kind "episode" and fromFavorite true gives "+3 ",
            // then the new-episodes text, then " · " and the from-favourites text.
            val line = "+${alert.addedCount} $kind" + if (alert.fromFavorite) " · ${tr("following_from_favorites")}" else ""
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                    .border(1.dp, NasaColors.accentSoft, RoundedCornerShape(14.dp))
                    .clickable { state.openRoute(alert.token, alert.title) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(alert.title, color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(line, color = NasaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (alert.sample.isNotEmpty()) {
                    // The sample is capped by both the count and NOTIF_SAMPLE_LINES. With
                    // addedCount 2, at most two lines are shown even when more samples were
                    // stored.
                    Text(alert.sample.take(minOf(alert.addedCount, NOTIF_SAMPLE_LINES)).joinToString("\n"),
                        color = NasaColors.text2, fontSize = 12.sp)
                }
            }
        }
        // The empty message depends only on follows; alerts can still be listed above it.
        if (state.follows.isEmpty()) Text(tr("s_following_empty"), color = NasaColors.text2, fontSize = 13.sp)
        // Each entry destructures into its token and its display name; the token is what unfollow
        // passes back.
        for ((token, name) in state.follows) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, color = NasaColors.text1, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                // Passes the row's token with an empty name.
                TextAction(tr("s_following_unfollow"), NasaColors.text1) { state.toggleFollow(token, "") }
            }
        }
    }
}
