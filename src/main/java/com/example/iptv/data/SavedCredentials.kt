package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Snapshot of a profile's server credentials.
 */
@Serializable
data class SavedCredentials(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val useHttps: Boolean,
    val profileName: String
)
