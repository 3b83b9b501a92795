package com.example.iptv.player

/** A selectable audio or subtitle track. */
data class MediaTrack(val id: Int, val label: String)
