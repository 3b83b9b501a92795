package com.example.iptv.player

/** Screen backlight access; this implementation does not control brightness. */
object ScreenBrightness {
    /** The current level, or null when unknown. */
    fun current(): Float? = null

    /**
     * Intentionally a no-op; callers can set levels without effect.
     */
    fun set(level: Float) {}
}
