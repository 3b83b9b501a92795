/*
 * Decodes server connection details from JSON, and every field defaults to null so that missing
 * keys decode without error.
 */
package com.example.iptv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Ports and timestamp stay raw JsonElement values, so they accept JSON strings or numbers without
 * conversion.
 */
@Serializable
data class ServerInfoDto(
    val url: String? = null,
    val port: JsonElement? = null,
    @SerialName("https_port")
    val httpsPort: JsonElement? = null,
    @SerialName("server_protocol")
    val protocol: String? = null,
    val timezone: String? = null,
    @SerialName("time_now")
    val timeNow: String? = null,
    @SerialName("timestamp_now")
    val timestampNow: JsonElement? = null
)
