package com.example.iptv.domain

import kotlinx.serialization.Serializable

/**
 * Every field is nullable with no default, so each key must appear in decoded input, though its
 * value may be null.
 */
@Serializable
data class EpisodeInfo(
    val movieImage: String?, // Episode cover image
    val plot: String?,
    val duration: String?,   // Formatted duration
    val durationSecs: Int?,  // Duration in seconds
    val rating: Double?
)
