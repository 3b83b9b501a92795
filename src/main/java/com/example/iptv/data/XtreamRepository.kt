/*
 * Wraps an XtreamApi behind IptvRepository so that a list or details result, once loaded, is
 * returned without calling the API again. Each category-list getter checks its nullable field and,
 * on a miss, calls the API and stores the result. Per-category and per-id lookups go through
 * getOrPut on maps. URL builders and EPG calls pass straight through to the API.
 */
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
 * Per-session in-memory cache around [XtreamApi]. Category lists, stream lists per category and
 * series/movie details are kept until [invalidateAll] is called; EPG data is always fetched fresh.
 */
class XtreamRepository(val api: XtreamApi) : IptvRepository {

    /**
     * Null means not yet loaded; an empty list from the API is non-null, so it is kept rather than
     * fetched again.
     */
    private var liveCategoriesCache: List<Category>? = null
    private var vodCategoriesCache: List<Category>? = null
    private var seriesCategoriesCache: List<Category>? = null

    /**
     * Keyed by the category id as passed, so a null key (no category filter) is cached separately
     * from every real id.
     */
    private val liveStreamsByCategory = mutableMapOf<String?, List<Channel>>()
    private val moviesByCategory = mutableMapOf<String?, List<Movie>>()
    private val seriesByCategory = mutableMapOf<String?, List<Series>>()
    private val seriesDetailsCache = mutableMapOf<Int, SeriesDetails>()
    private val movieDetailsCache = mutableMapOf<Int, MovieDetails>()

    /**
     * If the API call throws, also never runs, so the field stays null and the next call retries.
     */
    override suspend fun liveCategories() =
        liveCategoriesCache ?: api.getLiveCategories().also { liveCategoriesCache = it }

    override suspend fun vodCategories() =
        vodCategoriesCache ?: api.getVodCategories().also { vodCategoriesCache = it }

    override suspend fun seriesCategories() =
        seriesCategoriesCache ?: api.getSeriesCategories().also { seriesCategoriesCache = it }

    /**
     * getOrPut is inline, so the suspend call may run in its lambda; a thrown exception leaves no
     * entry.
     */
    override suspend fun liveStreams(categoryId: String?) =
        liveStreamsByCategory.getOrPut(categoryId) { api.getLiveStreams(categoryId) }

    override suspend fun movies(categoryId: String?) =
        moviesByCategory.getOrPut(categoryId) { api.getMovies(categoryId) }

    override suspend fun series(categoryId: String?) =
        seriesByCategory.getOrPut(categoryId) { api.getSeries(categoryId) }

    override suspend fun seriesDetails(id: Int) =
        seriesDetailsCache.getOrPut(id) { api.getSeriesDetails(id) }

    /**
     * Keyed only by streamId, so a later Movie with the same streamId gets the details fetched for
     * the first one.
     */
    override suspend fun movieDetails(movie: Movie) =
        movieDetailsCache.getOrPut(movie.streamId) { api.getMovieDetails(movie.streamId, movie) }

    override suspend fun shortEpg(streamId: Int, limit: Int) = api.getShortEpg(streamId, limit)
    override suspend fun fullEpg(streamId: Int) = api.getFullEpg(streamId)

    override fun liveUrl(channel: Channel) = api.liveStreamUrl(channel)
    /**
     * Same channel URL as liveUrl, but with format set to ts.
     */
    override fun recordUrl(channel: Channel) = api.liveStreamUrl(channel, format = "ts")
    override fun movieUrl(movie: Movie) = api.movieStreamUrl(movie)
    override fun episodeUrl(episode: Episode) = api.episodeStreamUrl(episode)
    override fun timeshiftUrl(channel: Channel, startUnixSec: Long, durationMin: Int) =
        api.timeshiftStreamUrl(channel, startUnixSec, durationMin)

    /**
     * Emptying every field and map makes the next call of each getter go back to the API.
     */
    override fun invalidateAll() {
        liveCategoriesCache = null
        vodCategoriesCache = null
        seriesCategoriesCache = null
        liveStreamsByCategory.clear()
        moviesByCategory.clear()
        seriesByCategory.clear()
        seriesDetailsCache.clear()
        movieDetailsCache.clear()
    }
}
