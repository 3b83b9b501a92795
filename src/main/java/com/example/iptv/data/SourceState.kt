package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * A snapshot of the user's own state for one source: the favorite sets (with per-item
 * timestamps and names) and watch progress. Every field defaults to empty.
 */
@Serializable
public data class SourceState(
    val favoriteChannelIds: Set<Int> = emptySet(),
    val favoriteMovieIds: Set<Int> = emptySet(),
    val favoriteSeriesIds: Set<Int> = emptySet(),
    /**
     * Per-item timestamps backing the favorite sets above, keyed by item id.
     */
    val favChannelChangedAt: Map<Int, Long> = emptyMap(),
    val favMovieChangedAt: Map<Int, Long> = emptyMap(),
    val favSeriesChangedAt: Map<Int, Long> = emptyMap(),
    /**
     * Item names snapshotted alongside the ids above, keyed by item id.
     */
    val favChannelNames: Map<Int, String> = emptyMap(),
    val favMovieNames: Map<Int, String> = emptyMap(),
    val favSeriesNames: Map<Int, String> = emptyMap(),
    /**
     * "Continue watching" entries, using the [WatchProgress] DTO.
     */
    val watchProgress: List<WatchProgress> = emptyList(),
    /**
     * Removed progress entries: string key -> timestamp of the removal.
     */
    val removedProgress: Map<String, Long> = emptyMap(),
)
