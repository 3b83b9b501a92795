/*
 * Serializable result of opening a playlist; every field has a default, so kotlinx.serialization
 * can decode input that omits any of them.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistOpenResponse(
    val ok: Boolean = false,
    val name: String = "",
    val url: String = "",
    val locked: Boolean = false,
    val message: String = "",
    val hiddenLiveCategories: List<String> = emptyList(),
    val epgUrl: String = "",
    val status: String = ""
)
