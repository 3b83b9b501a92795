/*
 * Holds the decoded form of a movie detail record, mapping snake_case JSON keys onto Kotlin
 * properties with SerialName.
 */
package com.example.iptv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property defaults to null, so absent keys decode without error; JsonElement properties
 * keep the raw JSON value of any type, and releasedate and releaseDate come from separate keys.
 */
@Serializable
data class VodInfoDto(
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("tmdb_id") val tmdbId: JsonElement? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
    @SerialName("youtube_trailer") val youtubeTrailer: String? = null,
    val genre: String? = null,
    val plot: String? = null,
    val description: JsonElement? = null,
    val cast: String? = null,
    val actors: JsonElement? = null,
    val rating: JsonElement? = null,
    val director: String? = null,
    val releasedate: String? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    val duration: String? = null,
    @SerialName("duration_secs") val durationSecs: JsonElement? = null,
)
