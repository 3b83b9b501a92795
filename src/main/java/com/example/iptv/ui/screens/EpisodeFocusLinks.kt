package com.example.iptv.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

import com.example.iptv.state.PlaylistEntry

/**
 * Focus rules for the episode card at index within rows.
 */
internal class EpisodeFocusLinks(
    private val index: Int,
    private val rows: List<PlaylistEntry>,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // LEFT/RIGHT never move focus off a card; DOWN is blocked on the
        // last card.
        focusProperties.left = FocusRequester.Cancel
        focusProperties.right = FocusRequester.Cancel
        // Only the last card blocks DOWN, so an empty list blocks nothing here.
        if (index == rows.lastIndex) focusProperties.down = FocusRequester.Cancel
    }
}
