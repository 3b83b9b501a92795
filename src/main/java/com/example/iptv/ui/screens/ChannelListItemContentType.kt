/*
 * Gives every row a null content type; indexing items first makes a bad index throw.
 */
package com.example.iptv.ui.screens

import com.example.iptv.state.PlaylistEntry

internal class ChannelListItemContentType(
    val items: List<PlaylistEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]  // bounds check
        return null
    }
}
