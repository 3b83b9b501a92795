/*
 * Holds serializable display settings; each field defaults to an empty string.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON missing any of these keys still decode.
 */
@Serializable
data class BrandConfig(
    val displayName: String = "",
    val accentColor: String = "",
    val logoLetter: String = "",
)
