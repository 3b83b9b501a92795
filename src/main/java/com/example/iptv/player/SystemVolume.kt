package com.example.iptv.player

/** Master volume control. Not available here: [current] reports null and [set] does nothing. */
object SystemVolume {
    /** The OS master volume as a 0f..1f fraction, or null if it can't be read. */
    fun current(): Float? = null

    /** Set the OS master volume (0f..1f). No-op where it can't be changed. */
    fun set(level: Float) {}
}
