package com.example.iptv.data

/**
 * Favourite names to share, one list per content type (live / movies / series).
 */
data class FavShareNames(
    val live: List<String>,
    val movies: List<String>,
    val series: List<String>,
)
