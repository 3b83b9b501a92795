package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Remote access configuration:
 *
 *  - [enabled]: whether the PIN gate is active.
 *  - [allowedUsers]: the usernames allowed in the app.
 *  - [servers]: the remote servers.
 */
@Serializable
data class AccessGate(
    val enabled: Boolean = true,
    val allowedUsers: List<String> = emptyList(),
    val servers: List<RemoteServer> = emptyList(),
)
