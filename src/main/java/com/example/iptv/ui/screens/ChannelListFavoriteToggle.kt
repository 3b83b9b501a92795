/*
 * Wraps AppState.toggleFavorite in a reusable callback object that toggles the given channel.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel
import com.example.iptv.state.AppState

internal class ChannelListFavoriteToggle(
    private val state: AppState
) : (Channel) -> Unit {
    override fun invoke(channel: Channel) = state.toggleFavorite(channel)
}
