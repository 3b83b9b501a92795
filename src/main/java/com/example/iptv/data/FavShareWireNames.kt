package com.example.iptv.data

import kotlinx.serialization.Serializable

// Favourites shared by name: no stream / series / category ids.
@Serializable
internal data class FavShareWireNames(
    val live: List<String> = emptyList(),
    val movies: List<String> = emptyList(),
    val series: List<String> = emptyList(),
)
