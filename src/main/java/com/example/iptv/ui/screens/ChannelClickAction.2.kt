package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

/**
 * Binds one channel to the click callback so each row gets a stable no-argument handler.
 */
internal class ChannelClickAction(
    private val onChannelClick: (Channel) -> Unit,
    private val ch: Channel
) : () -> Unit {
    override fun invoke() = onChannelClick(ch)
}
