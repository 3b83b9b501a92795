package com.example.iptv.ui.screens

// Default content type for category items: always null.
data object CategoryNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every category item the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
