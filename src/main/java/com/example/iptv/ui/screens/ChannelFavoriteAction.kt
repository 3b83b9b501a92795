/*
 * Binds one channel to the favorite-toggle callback as a no-argument function.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

internal class ChannelFavoriteAction(
    val onToggleFavorite: (Channel) -> Unit,
    val ch: Channel,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(ch)
}
