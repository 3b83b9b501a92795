/*
 * Renders one screen that gathers every hidden live category, channel, movie category, movie,
 * series category and series from state.contentFilter. HiddenContentScreen draws a summary card,
 * then either an empty-state message or six HiddenSection cards, each given one hidden map and a
 * lambda that calls the matching AppState show method. HiddenSection is generic over the map key,
 * so the same layout serves String-keyed categories and Int-keyed items. The screen keeps no copy
 * of the hidden entries; it rereads the filter each time it recomposes, and its clicks only call
 * AppState.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus

/**
 * Hidden Content — the screen where everything the viewer hid from
 * Live TV, Movies and Series can be brought back in one place.
 * "Show all" restores every hidden entry at once.
 */
@Composable
fun HiddenContentScreen(state: AppState, contentModifier: Modifier) {
    // The filter is read once here, so the summary card and the sections below use the same
    // snapshot during a single composition.
    val filter = state.contentFilter
    // The focus requester is keyed on filter.count, so it gets a new key whenever the hidden total
    // changes, for example from 3 to 2 after one item is shown.
    Column(
        contentModifier.focusRequester(rememberScreenFocus(key = filter.count)).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ShellTopLeadIn()
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(18.dp)).padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge background, the icon tint and the subtitle colour all switch on
            // filter.isEmpty, so the card reads as neutral when nothing is hidden and as accented
            // otherwise.
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (filter.isEmpty) NasaColors.bg2 else NasaColors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.VisibilityOff, contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = if (filter.isEmpty) NasaColors.text2 else NasaColors.accent,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(tr("s_hidden_title"), color = NasaColors.text0, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // When items are hidden, filter.count is passed to tr as a format argument, so a
                // total of 5 puts 5 into the translated text.
                Text(
                    if (filter.isEmpty) tr("s_hidden_nothing_hidden")
                    else tr("s2_hidden_count_hidden_on_playlist", filter.count),
                    color = if (filter.isEmpty) NasaColors.text2 else NasaColors.accent,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // The Show all button is only composed while something is hidden, so it is never
            // offered with nothing to restore.
            if (!filter.isEmpty) {
                // remember(state) keeps the same lambda instance across recompositions while the
                // AppState object stays the same, so clickable is not handed a new onClick each
                // time.
                val onShowAll = remember(state) { { state.showAllHidden() } }
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp)).background(NasaColors.bg2)
                        .border(1.dp, NasaColors.line, RoundedCornerShape(10.dp))
                        .clickable(onClick = onShowAll).padding(horizontal = 16.dp, vertical = 10.dp),
                ) { Text(tr("s_hidden_show_all"), color = NasaColors.text1, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }

        if (filter.isEmpty) {
            Text(
                tr("s_hidden_empty_state"),
                color = NasaColors.text2, fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        } else {
            // The sections always appear in this order: live categories, channels, movie
            // categories, movies, series categories, series. Category ids are String keys and item
            // ids are Int keys. A section whose map is empty draws nothing, so a filter that holds
            // only hidden movies shows just one card.
            HiddenSection(
                tr("s_hidden_live_categories"), filter.hiddenLiveCategories,
                onShow = remember(state) { { id: String -> state.showLiveCategory(id) } },
            )
            HiddenSection(
                tr("s_hidden_channels"), filter.hiddenChannels,
                onShow = remember(state) { { id: Int -> state.showChannel(id) } },
            )
            HiddenSection(
                tr("s_hidden_movie_categories"), filter.hiddenMovieCategories,
                onShow = remember(state) { { id: String -> state.showMovieCategory(id) } },
            )
            HiddenSection(
                tr("s_hidden_movies"), filter.hiddenMovies,
                onShow = remember(state) { { id: Int -> state.showMovie(id) } },
            )
            HiddenSection(
                tr("s_hidden_series_categories"), filter.hiddenSeriesCategories,
                onShow = remember(state) { { id: String -> state.showSeriesCategory(id) } },
            )
            HiddenSection(
                tr("s_hidden_series"), filter.hiddenSeries,
                onShow = remember(state) { { id: Int -> state.showSeries(id) } },
            )
        }
    }
}

/**
 * Draws one bordered card: a header with the title and entry count, a 1 dp divider, then one row
 * per entry with a chip that passes that entry's key to onShow.
 */
@Composable
private fun <K> HiddenSection(title: String, entries: Map<K, String>, onShow: (K) -> Unit) {
    // An empty map returns before any layout is emitted, so no header or divider appears for that
    // kind.
    if (entries.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp)),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The count is entries.size, so a map with three hidden channels shows "3".
            Text(entries.size.toString(), color = NasaColors.text2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(NasaColors.line))
        // Rows follow the iteration order of the map passed in, because the loop does no sorting
        // of its own.
        for ((id, label) in entries) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Blank labels, such as "" or whitespace only, fall back to the translated
                // untitled text. weight(1f) lets the label take the remaining width and keeps the
                // chip at the right edge.
                Text(label.ifBlank { tr("s_hidden_untitled") }, color = NasaColors.text1, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                // The click lambda is remembered with both onShow and id as keys, so each row
                // keeps its own instance. It is rebuilt only if the callback or the row's key
                // changes.
                Row(
                    Modifier.clip(RoundedCornerShape(8.dp)).background(NasaColors.accentSoft)
                        .clickable(onClick = remember(onShow, id) { { onShow(id) } })
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Visibility, contentDescription = null,
                        modifier = Modifier.size(14.dp), tint = NasaColors.accent,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(tr("s_hidden_show"), color = NasaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
