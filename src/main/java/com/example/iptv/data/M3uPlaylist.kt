package com.example.iptv.data

/** Result of parsing a flat (non-Xtream) playlist: the entries plus the playlist's EPG URL. */
class M3uPlaylist(
    val entries: List<M3uEntry>,
    val epgUrl: String,
)
