/*
 * Holds a server endpoint that kotlinx.serialization can encode and decode.
 */
package com.example.iptv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults; useHttps uses the serialized key https.
 */
@Serializable
data class RemoteServer(
    val host: String = "",
    val port: Int = 80,
    @SerialName("https") val useHttps: Boolean = false
)
