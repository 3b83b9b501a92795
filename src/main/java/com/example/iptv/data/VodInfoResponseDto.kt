/*
 * Serializable reply with two optional parts, info and movie data; the movie data is read from the
 * movie_data key, and either part is null when missing.
 */
package com.example.iptv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodInfoResponseDto(
    val info: VodInfoDto? = null,
    @SerialName("movie_data") val movieData: VodMovieDataDto? = null,
)
