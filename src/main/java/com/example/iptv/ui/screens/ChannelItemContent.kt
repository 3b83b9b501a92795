/*
 * Renders one row of a lazy channel list by index: it looks up the channel, works out its selected
 * and favorite flags, and wraps each callback in a per-channel action before passing everything to
 * ChannelRow.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.iptv.domain.Channel

class ChannelItemContent(
    private val items: List<Channel>,
    private val selectedChannel: Channel?,
    private val favoriteIds: Set<Int>,
    private val onChannelClick: (Channel) -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
    private val onHideChannel: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // Selection compares streamId, so a different Channel instance with the same id still
        // counts as selected, and a null selection marks no row.
        val isSelected = selectedChannel != null && ch.streamId == selectedChannel.streamId
        val isFav = favoriteIds.contains(ch.streamId)
        // Keying remember on both the callback and the channel keeps each action object stable
        // across recompositions until either of them changes.
        val handleClick = remember(onChannelClick, ch) { ChannelClickAction(onChannelClick, ch) }
        val handleFavorite = remember(onToggleFavorite, ch) { ChannelFavoriteAction(onToggleFavorite, ch) }
        val handleHide = remember(onHideChannel, ch) { ChannelHideAction(onHideChannel, ch) }
        ChannelRow(ch, isSelected, isFav, handleClick, handleFavorite, handleHide)
    }
}
