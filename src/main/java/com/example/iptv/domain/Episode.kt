/*
 * Serializable record of one episode: its season, number, container extension and optional
 * EpisodeInfo details.
 */
package com.example.iptv.domain

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val id: String,
    val episodeNum: Int,
    val title: String,
    val containerExtension: String,
    val info: EpisodeInfo?,
    val season: Int
)
