/*
 * Turns an item-based key selector into an index-based one over the channel list.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel

class ChannelItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
