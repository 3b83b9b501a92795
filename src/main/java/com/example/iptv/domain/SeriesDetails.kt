/*
 * Holds one series with its episode lists keyed by an Int; kotlinx-serializable.
 */
package com.example.iptv.domain

import kotlinx.serialization.Serializable

@Serializable
data class SeriesDetails(
    val series: Series,
    val seasons: Map<Int, List<Episode>>,
)
