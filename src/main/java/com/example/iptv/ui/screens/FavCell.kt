/*
 * A heading or a Channel, Movie or Series row, each with a string key.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Channel
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series

internal sealed interface FavCell {
    /**
     * Prefixes keep kinds apart when ids match: channel 5 is "c:5", movie 5 "m:5".
     */
    val key: String

    class Heading(val title: String, val count: Int) : FavCell { override val key = "h:$title" }
    class Live(val channel: Channel) : FavCell { override val key = "c:${channel.streamId}" }
    class Film(val movie: Movie) : FavCell { override val key = "m:${movie.streamId}" }
    class Show(val series: Series) : FavCell { override val key = "s:${series.seriesId}" }
}
