package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.state.PlaylistEntry
import com.example.iptv.theme.NasaColors

/**
 * Draws one channel row. currentIndex marks the row that gets the highlight and currentFocus.
 */
@Suppress("TooManyFunctions")
private class PlayerChannelListItem(
    val items: List<PlaylistEntry>,
    val currentIndex: Int,
    val currentFocus: FocusRequester,
    val channels: List<PlaylistEntry>,
    val onPick: (Int) -> Unit,
    val numberOf: (Int) -> Int?
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside items.
        val channel = items[index]
        // Only this row gets currentFocus, so requesting that focus always lands on the current
        // channel.
        val isCurrent = index == currentIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (isCurrent) Modifier.focusRequester(currentFocus) else Modifier
                )
                .focusProperties {
                    // Cancelling left and right keeps D-pad focus inside the list.
                    left = FocusRequester.Cancel
                    right = FocusRequester.Cancel
                    // Compared with the last index of channels, not of items. On that row,
                    // pressing down goes nowhere instead of leaving the list.
                    if (index == channels.lastIndex) {
                        down = FocusRequester.Cancel
                    }
                }
                .clickable { onPick(index) }
                .background(
                    if (isCurrent) NasaColors.accent.copy(alpha = 0.18f) else Color.Transparent
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When numberOf returns null, the text is empty. The fixed 34dp width still keeps the
            // titles lined up.
            Text(
                numberOf(index)?.toString() ?: "",
                modifier = Modifier.width(34.dp),
                color = if (isCurrent) NasaColors.accent else NasaColors.text2,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // The weight lets the title take the rest of the row. Long titles end with an ellipsis
            // on a single line.
            Text(
                channel.title,
                modifier = Modifier.weight(1f),
                color = if (isCurrent) NasaColors.accent else NasaColors.text0,
                fontSize = 14.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }

}
