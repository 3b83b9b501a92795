/*
 * Serializable progress record: a total, an optional validator, and a done count starting at zero.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
class DesktopResumeState(
    val total: Long,
    val validator: String? = null,
    val done: Long = 0L,
)
