/*
 * Wraps either a movie or a series in one sealed type, so a when over it must handle both cases.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series

internal sealed interface FeaturedItem {
    data class M(val movie: Movie) : FeaturedItem

    data class S(val series: Series) : FeaturedItem
}
