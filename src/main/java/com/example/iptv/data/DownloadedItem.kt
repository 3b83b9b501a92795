package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Represents a downloaded video item
 */
@Serializable
data class DownloadedItem(
    val id: String,
    val title: String,
    val encPath: String,
    val sizeBytes: Long = 0L,
    val addedAt: Long = 0L,
    val posterUrl: String? = null,
    val streamKey: String = "",
)
