package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; absent JSON fields decode as ok=false with empty message.
 */
@Serializable
private data class RotateCodeResponse(
    val ok: Boolean = false,
    val message: String = ""
)
