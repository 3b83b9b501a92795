package com.example.iptv.domain

import kotlinx.serialization.Serializable

/**
 * A movie with the extra fields of its VOD info. Serializable, since the detail is cached.
 */
@Serializable
data class MovieDetails(
    val movie: Movie,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val duration: String?,
    val durationSecs: Int?,
    val youtubeTrailer: String?,
    val backdropPaths: List<String> = emptyList(),
    val tmdbId: String?,
)
