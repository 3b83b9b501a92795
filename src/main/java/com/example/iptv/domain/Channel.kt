/*
 * Holds one channel as an immutable value; its generated serializer treats the defaulted fields as
 * optional when decoding.
 */
package com.example.iptv.domain

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val streamId: Int,
    val num: Int,
    val name: String,
    val streamIcon: String?,
    val epgChannelId: String?,
    val categoryId: String?,
    val isAdult: Boolean = false,
    val added: Long? = null,
    val url: String? = null,
)
