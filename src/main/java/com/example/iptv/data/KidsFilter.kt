package com.example.iptv.data

/**
 * Kids filter settings: whether the filter is on and the allowed ids for live,
 * movie and series content.
 */
data class KidsFilter(
    val enabled: Boolean = false,
    val allowedLive: Set<String> = emptySet(),
    val allowedMovie: Set<String> = emptySet(),
    val allowedSeries: Set<String> = emptySet(),
)
