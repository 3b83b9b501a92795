package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Resposta com a lista de playlists disponíveis no servidor.
 */
@Serializable
internal data class PlaylistsResponse(
    val ok: Boolean = false,
    val playlists: List<DevicePlaylist> = emptyList(),
)
