package com.example.iptv.data

import kotlinx.serialization.Serializable

/** Playback progress for one VOD item (movie or series episode). */
@Serializable
data class WatchProgress(
    val url: String,
    val title: String,
    val subtitle: String,
    val posterUrl: String? = null,
    val positionMs: Long,
    val durationMs: Long,
    /** non-null for series episodes */
    val seriesId: Int? = null,
    val at: Long = 0,
)
