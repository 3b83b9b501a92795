/*
 * Decodable model of a series with seasons, details and grouped episodes.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let any absent key decode without error.
 */
@Serializable
data class SeriesInfoDto(val seasons: List<SeasonDto>? = null, val info: SeriesDto? = null, val episodes: Map<String, List<EpisodeDto>>? = null)
