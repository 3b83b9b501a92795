package com.example.iptv.ui.screens

import com.example.iptv.domain.Movie

// Default content type for grid items: no movie has a content type.
internal object MovieGridDefaultContentType : (Movie) -> Nothing? {
    /**
     * Returning null for every movie places all grid items in one shared content type for reuse.
     */
    override fun invoke(item: Movie): Nothing? = null
}
