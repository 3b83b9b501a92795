/*
 * Returns null as the content type for every index, after reading items so out-of-range indices
 * throw.
 */
package com.example.iptv.ui.screens

internal class EpisodeContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
