/*
 * Serializable reply with an ok flag, optional FavShareWireNames and a message.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding succeed when any field is missing.
 */
@Serializable
internal data class FavShareGetResponse(
    val ok: Boolean = false,
    val names: FavShareWireNames? = null,
    val message: String = "",
)
