package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

/**
 * Binds one channel to the favorite callback so the row's star can call it without arguments.
 */
internal class ChannelFavoriteAction(
    private val onToggleFavorite: (Channel) -> Unit,
    private val ch: Channel
) : () -> Unit {
    override fun invoke() = onToggleFavorite(ch)
}
