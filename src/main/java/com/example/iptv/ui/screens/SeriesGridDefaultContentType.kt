package com.example.iptv.ui.screens

// Default content type for grid items: none.
internal object SeriesGridDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every grid item the same default content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
