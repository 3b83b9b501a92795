/*
 * Serializable reply from creating a favourites share; fields missing from the decoded input fall
 * back to their defaults.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class FavShareCreateResponse(
    val ok: Boolean = false,
    val code: String = "",
    val count: Int = 0,
    val message: String = ""
)
