/*
 * Maps a list index to the channel's content type, which may be null.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

class ChannelTypeAt(
    val contentType: (Channel) -> Any?,
    val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
