package com.example.iptv.player

/**
 * Request to show a stream in the floating player window.
 */
data class FloatingRequest(
    val url: String,
    val title: String,
    val isLive: Boolean,
)
