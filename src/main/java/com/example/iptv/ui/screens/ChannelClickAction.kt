/*
 * Binds one channel to the click callback as a no-argument function.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

internal class ChannelClickAction(
    val onChannelClick: (Channel) -> Unit,
    val ch: Channel,
) : () -> Unit {
    override fun invoke() = onChannelClick(ch)
}
