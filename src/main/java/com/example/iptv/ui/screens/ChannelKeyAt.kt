/*
 * Maps a list index to the key of the channel there.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

class ChannelKeyAt(
    val key: (Channel) -> Any,
    val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
