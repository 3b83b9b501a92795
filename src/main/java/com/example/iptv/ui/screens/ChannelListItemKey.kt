/*
 * Turns an index-and-entry key function into an index-only lookup by reading the entry from items.
 */
package com.example.iptv.ui.screens

import com.example.iptv.state.PlaylistEntry

internal class ChannelListItemKey(
    val key: (Int, PlaylistEntry) -> Any,
    val items: List<PlaylistEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
