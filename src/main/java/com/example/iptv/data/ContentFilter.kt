/*
 * Holds six serializable maps of live categories, channels, movie categories, movies, series
 * categories and series to hide, keyed by string or int id.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

// ─── Filter categories / items the user wants hidden ─────────────────────────
@Serializable
data class ContentFilter(
    val hiddenLiveCategories: Map<String, String> = emptyMap(),
    val hiddenChannels: Map<Int, String> = emptyMap(),
    val hiddenMovieCategories: Map<String, String> = emptyMap(),
    val hiddenMovies: Map<Int, String> = emptyMap(),
    val hiddenSeriesCategories: Map<String, String> = emptyMap(),
    val hiddenSeries: Map<Int, String> = emptyMap()
) {
    /**
     * True only when all six maps are empty, as in a default-constructed filter.
     */
    val isEmpty get() = hiddenLiveCategories.isEmpty() && hiddenChannels.isEmpty() &&
        hiddenMovieCategories.isEmpty() && hiddenMovies.isEmpty() &&
        hiddenSeriesCategories.isEmpty() && hiddenSeries.isEmpty()

    /**
     * Sums entries across all six maps; two hidden channels plus one hidden movie category gives
     * 3.
     */
    val count get() = hiddenLiveCategories.size + hiddenChannels.size +
        hiddenMovieCategories.size + hiddenMovies.size + hiddenSeriesCategories.size + hiddenSeries.size
}
