package com.example.iptv.player

/** One video (picture) track of the playing stream. */
data class VideoTrack(
    val id: Int,
    val label: String
)
