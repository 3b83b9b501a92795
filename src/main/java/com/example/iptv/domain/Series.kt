/*
 * Immutable catalogue record for one series, decodable and encodable with kotlinx.serialization.
 */
package com.example.iptv.domain

import kotlinx.serialization.Serializable

/**
 * With default Json settings, every field must appear in the input, even nullable ones, except
 * backdropPaths and lastModified, which have defaults.
 */
@Serializable
data class Series(
    val seriesId: Int,
    val name: String,
    val cover: String?,
    val backdropPaths: List<String> = emptyList(),
    val plot: String?,
    val rating: Double?,
    val ratingFiveBased: Double?,
    val categoryId: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val releaseDate: String?,
    val lastModified: Long? = null
)
