package com.example.iptv.player

/**
 * Floating-window entry point: opens it by URL, title, whether it is live and start position.
 */
fun interface FloatingLauncher {
    /**
     * positionMs is the start position in milliseconds.
     */
    fun open(url: String, title: String, isLive: Boolean, positionMs: Long)

    /**
     * Whether this runs inside the pops host (default false).
     */
    val popsHostScreen: Boolean
        get() = false
}
