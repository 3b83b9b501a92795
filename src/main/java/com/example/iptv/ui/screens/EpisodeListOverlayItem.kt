/*
 * Builds the lazy-list item lambda that draws one episode row by index: an episode label, the
 * title, and an optional progress strip. The returned lambda reads items[i] and highlights the row
 * when showingPlaying is true and i equals target.playlistIndex. Only the row at index landing
 * gets landingFocus. The focus links and the click action are held in remember keyed on their
 * inputs. Progress is looked up through progressOf by the entry's streamUrl.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.state.PlaylistEntry
import com.example.iptv.state.Screen
import com.example.iptv.state.episodeTitleOf
import com.example.iptv.theme.NasaColors

/**
 * One episode row. The progress bar's width is read through [progressOf].
 */
internal fun EpisodeListOverlayItem(
    items: List<PlaylistEntry>,
    showingPlaying: Boolean,
    target: Screen.Player,
    landing: Int,
    landingFocus: FocusRequester,
    rows: List<PlaylistEntry>,
    onPick: (Int) -> Unit,
    onPickSeason: (List<PlaylistEntry>, Int) -> Unit,
    progressOf: (String) -> Float?
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val entry = items[i]
    val isCurrent = showingPlaying && i == target.playlistIndex
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (i == landing) Modifier.focusRequester(landingFocus) else Modifier)
            .focusProperties(remember(i, rows) { EpisodeFocusLinks(i, rows) })
            .clickable(onClick = remember(showingPlaying, onPick, i, onPickSeason, rows) {
                // The click action is remembered with keys showingPlaying, onPick, i, onPickSeason
                // and rows. A new EpisodePickAction is built only when one of these changes, so
                // plain recomposition reuses the same instance.
                EpisodePickAction(showingPlaying, onPick, i, onPickSeason, rows)
            })
            .background(
                if (isCurrent) NasaColors.accent.copy(alpha = 0.18f)
                else Color.Transparent
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label uses episodeNum when it is non-null and otherwise the one-based position, so a
        // null episodeNum at index 4 shows "E5". The fixed 44dp width keeps titles lined up across
        // rows.
        Text(
            "E${entry.episodeNum ?: (i + 1)}",
            color = if (isCurrent) NasaColors.accent else NasaColors.text2,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.width(44.dp)
        )
        // weight(1f) gives the title column all the row width left after the 44dp label.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When episodeTitleOf returns null, the translated "s_series_untitled" text is shown
            // instead.
            val raw = episodeTitleOf(entry) ?: tr("s_series_untitled")
            Text(
                raw,
                color = if (isCurrent) NasaColors.accent else NasaColors.text0,
                fontSize = 14.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Per-row progress strip, shown only when progressOf returns a value.
            val frac = progressOf(entry.streamUrl)
            // A null fraction skips both the spacer and the strip, so rows without progress are
            // shorter.
            if (frac != null) {
                Spacer(Modifier.height(6.dp))
                // This is the 3dp track; clipping to the rounded shape also trims the inner fill
                // at the corners.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = 0.18f))
                ) {
                    // The fill covers frac of the track width, so 0.25 fills a quarter of it.
                    Box(
                        Modifier
                            .fillMaxWidth(frac)
                            .fillMaxHeight()
                            .background(NasaColors.accent)
                    )
                }
            }
        }
    }

}
