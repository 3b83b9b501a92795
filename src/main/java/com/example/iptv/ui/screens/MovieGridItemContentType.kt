package com.example.iptv.ui.screens

import com.example.iptv.domain.Movie

// Resolves the content type for a grid index via the captured lambda.
internal class MovieGridItemContentType(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    /**
     * A null result means the item has no content type, like the default.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
