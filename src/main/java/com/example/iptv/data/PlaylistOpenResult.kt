package com.example.iptv.data

/**
 * Result of opening a playlist.
 */
data class PlaylistOpenResult(
    val ok: Boolean,
    val name: String,
    val url: String,
    val locked: Boolean,
    val message: String,
    /** Hidden live categories (category_id) that the UI must filter out. */
    val hiddenLiveCategories: List<String> = emptyList(),
    /** XMLTV URL for syncing the programme guide (EPG). */
    val epgUrl: String = "",
    /** false when the server did not respond (connection failure), as distinct from a response
     *  from the server that refused or could not load the playlist. */
    val reached: Boolean = true,
)
