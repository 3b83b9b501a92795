/*
 * Turns an item-based content-type selector into an index-based one over the channel list.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

class ChannelItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
