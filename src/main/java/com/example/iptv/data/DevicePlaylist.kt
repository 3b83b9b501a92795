package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so missing JSON keys still decode.
 */
@Serializable
data class DevicePlaylist(
    val id: String = "",
    val name: String = "",
    val locked: Boolean = false
)
