package com.example.iptv.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.example.iptv.domain.Channel

// One row per channel; the row of the selected channel is highlighted.
internal fun LazyListScope.channelItems(
    channels: List<Channel>,
    key: (Channel) -> String,
    selected: Channel?,
    onSelect: (Channel) -> Unit
) {
    // Keys must be unique within the list, or LazyColumn throws on duplicates.
    items(channels, key = key) { ch ->
        val isSelected = selected != null && ch.streamId == selected.streamId
        GuideChannelRow(ch, isSelected) { onSelect(ch) }
    }
}
