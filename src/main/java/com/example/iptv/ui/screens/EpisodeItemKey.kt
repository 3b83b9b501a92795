/*
 * Maps an index to a key by passing the index and items[index] to key.
 */
package com.example.iptv.ui.screens

internal class EpisodeItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
