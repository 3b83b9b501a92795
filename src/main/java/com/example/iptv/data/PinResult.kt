/*
 * Serializable holder of three boolean flags from a PIN check.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, so a missing pinOk reads false.
 */
@Serializable
data class PinResult(
    val pinOk: Boolean = false,
    val userOk: Boolean = true,
    val enabled: Boolean = true
)
