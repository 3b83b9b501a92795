package com.example.iptv.ui.screens

// Default selector that yields no value for any item.
object ChannelItemsNullKey : (Any) -> Nothing? {
    /**
     * A null key lets the list fall back to its default per-position key.
     */
    override fun invoke(it: Any): Nothing? = null
}
