/*
 * Binds one channel to the hide callback as a no-argument function.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

internal class ChannelHideAction(
    val onHideChannel: (Channel) -> Unit,
    val ch: Channel,
) : () -> Unit {
    override fun invoke() = onHideChannel(ch)
}
