package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

/**
 * Binds one channel to the hide callback so the row's hide action takes no arguments.
 */
internal class ChannelHideAction(
    private val onHideChannel: (Channel) -> Unit,
    private val ch: Channel
) : () -> Unit {
    override fun invoke() = onHideChannel(ch)
}
