package com.example.iptv.data

/** One parsed playlist item (live / movie row, or one episode in the flat series list). */
data class M3uEntry(
    val name: String,
    val url: String,
    val kind: M3uKind,
    val logo: String? = null,
    val group: String? = null,
    val tvgId: String? = null,
    val seriesName: String? = null,
    val season: Int = 0,
    val episode: Int = 0,
)
