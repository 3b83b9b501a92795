package com.example.iptv.ui.screens

import com.example.iptv.domain.Movie

// Resolves the key for a grid index via the captured key lambda.
internal class MovieGridItemKey(
    private val key: (Movie) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when the index is outside the list.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
