package com.example.iptv.data

/**
 * Same fields as the private response, but both are required and it isn't serializable.
 */
data class RotateCodeResult(
    val ok: Boolean,
    val message: String
)
