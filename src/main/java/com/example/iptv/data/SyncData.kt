/*
 * Holds favourite IDs, removal lists, watch progress and name maps for channels, movies and series
 * as one serializable value.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes a payload with missing keys,
 * leaving lists and maps empty, sv as SYNC_SLICE_VERSION and updatedAt as 0.
 */
@Serializable
data class SyncData(
    val favChannels: List<Int>          = emptyList(),
    val favMovies: List<Int>            = emptyList(),
    val favSeries: List<Int>            = emptyList(),
    val removedChannels: List<List<Long>> = emptyList(),
    val removedMovies: List<List<Long>>   = emptyList(),
    val removedSeries: List<List<Long>>   = emptyList(),
    val progress: List<WatchProgress>   = emptyList(),
    val removedProgress: List<ProgressRemoval> = emptyList(),
    val nameChannels: Map<String, String> = emptyMap(),
    val nameMovies: Map<String, String>   = emptyMap(),
    val nameSeries: Map<String, String>   = emptyMap(),
    val sv: Int                         = SYNC_SLICE_VERSION,
    val updatedAt: Long                 = 0L
)
