package com.example.iptv.state

/**
 * Snapshot of what the user is watching, kept so the mini player can re-open the stream while
 * they browse other screens. Holds only what's needed to re-open it (URL + display info + resume
 * position).
 *
 * [startPositionMs] is the playback position to seek to when the stream is re-prepared.
 *
 * Series sessions carry a [playlist] + [playlistIndex] for skipping between episodes; for other
 * sessions [playlist] is empty and [playlistIndex] is -1. [seriesId] is set alongside the
 * playlist.
 */
data class MiniPlayer(
    val url: String,
    val title: String,
    val subtitle: String,
    val isLive: Boolean,
    val startPositionMs: Long,
    val posterUrl: String? = null,
    /**
     * The full episode queue for series-mode minis (empty for non-series).
     */
    val playlist: List<PlaylistEntry> = emptyList(),
    /**
     * Index of the current episode within [playlist]; -1 for non-series minis.
     */
    val playlistIndex: Int = -1,
    /**
     * The series that owns [playlist]; null for non-series minis.
     */
    val seriesId: Int? = null,
)
