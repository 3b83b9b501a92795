package com.example.iptv.state

/**
 * One entry of the playlist the player steps through.
 */
data class PlaylistEntry(
    val streamUrl: String,
    /** Shown as the player title. */
    val title: String,
    /** The episode's own title for series. */
    val subtitle: String,
    val posterUrl: String? = null,
    val channelStreamId: Int? = null,
    val channelNum: Int = 0,
    val season: Int? = null,
    val episodeNum: Int? = null,
)
