package com.example.iptv.ui.screens

// Default content type for channel items: always null.
data object ChannelNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every channel item the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
