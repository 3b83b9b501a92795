package com.example.iptv.data

import com.example.iptv.domain.Category
import com.example.iptv.domain.Channel
import com.example.iptv.domain.EpgEntry
import com.example.iptv.domain.Episode
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.domain.Series
import com.example.iptv.domain.SeriesDetails

/**
 * Platform-neutral IPTV API surface.
 */
interface IptvRepository {
    suspend fun liveCategories(): List<Category>
    suspend fun vodCategories(): List<Category>
    suspend fun seriesCategories(): List<Category>
    /**
     * A null categoryId asks for every category rather than one.
     */
    suspend fun liveStreams(categoryId: String? = null): List<Channel>
    suspend fun movies(categoryId: String? = null): List<Movie>
    suspend fun series(categoryId: String? = null): List<Series>
    /**
     * Also backs the seriesBackdrop fallbacks, so a missing list backdrop costs one details
     * request.
     */
    suspend fun seriesDetails(id: Int): SeriesDetails
    suspend fun movieDetails(movie: Movie): MovieDetails

    /** First backdrop URL for a movie, or null. */
    suspend fun movieBackdrop(movie: Movie): String? = movieDetails(movie).backdropPaths.firstOrNull()

    /** Series backdrop from the list payload; falls back to the series details when it is missing or blank. */
    suspend fun seriesBackdrop(series: Series): String? =
        series.backdropPaths.firstOrNull()?.takeIf { it.isNotBlank() } ?: seriesBackdrop(series.seriesId)

    /** Series backdrop by raw id, taken from the series details. */
    suspend fun seriesBackdrop(seriesId: Int): String? =
        seriesDetails(seriesId).series.backdropPaths.firstOrNull()

    /**
     * Returns at most limit entries, four by default.
     */
    suspend fun shortEpg(streamId: Int, limit: Int = 4): List<EpgEntry>
    suspend fun fullEpg(streamId: Int): List<EpgEntry>
    /**
     * URL builders return a string without a suspend call, so they can run on any thread.
     */
    fun liveUrl(channel: Channel): String
    fun recordUrl(channel: Channel): String
    fun movieUrl(movie: Movie): String
    fun episodeUrl(episode: Episode): String
    /** Timeshift (catchup) URL for a past-programme window on a catch-up channel. */
    fun timeshiftUrl(channel: Channel, startUnixSec: Long, durationMin: Int): String

    /** Drops all cached data. */
    fun invalidateAll()
}
