package com.example.iptv.ui.components

/**
 * The keyboard layer the user last chose, kept for the app process only and
 * never persisted.
 */
internal object TvKeyboardMemory {
    /**
     * Null until the user first switches layer, which lets the app language decide.
     */
    var lastLayer: TvKeyboardLayer? = null
}
