/*
 * Renders the channel at an index of items as a row marked selected or favorite. Its click,
 * favorite and hide callbacks are wrapped in action objects bound to that channel and kept by
 * remember.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.iptv.domain.Channel

class ChannelListItem(
    val items: List<Channel>,
    val selectedChannel: Channel?,
    val favoriteIds: Set<Int>,
    val onChannelClick: (Channel) -> Unit,
    val onToggleFavorite: (Channel) -> Unit,
    val onHideChannel: (Channel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        // Both flags compare only streamId, so another Channel object with the same id still
        // counts as selected or favorite. A null selectedChannel selects nothing.
        ChannelRow(
            ch = ch,
            isSelected = selectedChannel?.streamId == ch.streamId,
            isFav = ch.streamId in favoriteIds,
            onClick = remember(onChannelClick, ch) { ChannelClickAction(onChannelClick, ch) },
            onToggleFavorite = remember(onToggleFavorite, ch) { ChannelFavoriteAction(onToggleFavorite, ch) },
            onHide = remember(onHideChannel, ch) { ChannelHideAction(onHideChannel, ch) },
        )
    }
}
