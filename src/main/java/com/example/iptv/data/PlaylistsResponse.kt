package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Response with the list of playlists available on the server.
 */
@Serializable
internal data class PlaylistsResponse(
    val ok: Boolean = false,
    val playlists: List<DevicePlaylist> = emptyList(),
)
