package com.example.iptv.data

import kotlinx.serialization.Serializable

/** One follow alert. */
@Serializable
data class FollowAlert(
    val token: String,
    val source: String,
    val kind: String,
    val title: String,
    val addedCount: Int,
    val at: Long,
    val seriesId: Int = 0,
    val categoryId: String = "",
    val sample: List<String> = emptyList(),
    val fromFavorite: Boolean = false
)
