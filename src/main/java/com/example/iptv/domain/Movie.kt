/*
 * Holds one movie record as an immutable, serializable value.
 */
package com.example.iptv.domain

import kotlinx.serialization.Serializable

/**
 * Only added may be absent when decoding; other nullable fields still need explicit nulls.
 */
@Serializable
data class Movie(
    val streamId: Int,
    val name: String,
    val streamIcon: String?,
    val rating: Double?,
    val ratingFiveBased: Double?,
    val categoryId: String?,
    val containerExtension: String?,
    val added: Long? = null
)
