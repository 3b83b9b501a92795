/*
 * Wraps another IptvRepository and narrows the category and content lists it returns, while Kotlin
 * delegation forwards every other call unchanged. Each listing runs three stages in order: the
 * ContentFilter hide lists, then the adult stage when AdultFilter.hide is set, then the kids
 * allow-lists when KidsFilter.enabled is set. The settings come from lambdas that are re-read on
 * each call, so changes apply without rebuilding this object. Adult category IDs are looked up
 * from the delegate once per content type and cached for later stream, movie and series calls.
 */
package com.example.iptv.data

import com.example.iptv.domain.Category
import com.example.iptv.domain.Channel
import com.example.iptv.domain.Movie
import com.example.iptv.domain.Series

/**
 * Decorator: applies the content filter + an adult filter + kids mode
 * on top of any IptvRepository.
 */
class FilteringRepository(
    val delegate: IptvRepository,
    private val filter: () -> ContentFilter,
    private val kids: () -> KidsFilter = { KidsFilter() },
    private val adult: () -> AdultFilter = { AdultFilter() },
) : IptvRepository by delegate {

    // ---- Adult category IDs (cache) ----
    private var adultLive: Set<String>? = null
    private var adultMovie: Set<String>? = null
    private var adultSeries: Set<String>? = null

    // Finds the adult live category IDs by name on first use and stores them in adultLive. Nothing
    // in this class resets the cache, so adult categories the delegate adds later are not picked
    // up.
    private suspend fun adultLiveIds(): Set<String> =
        adultLive ?: delegate.liveCategories().filter { AdultContent.isAdultName(it.name) }.map { it.id }.toSet().also { adultLive = it }
    private suspend fun adultMovieIds(): Set<String> =
        adultMovie ?: delegate.vodCategories().filter { AdultContent.isAdultName(it.name) }.map { it.id }.toSet().also { adultMovie = it }
    private suspend fun adultSeriesIds(): Set<String> =
        adultSeries ?: delegate.seriesCategories().filter { AdultContent.isAdultName(it.name) }.map { it.id }.toSet().also { adultSeries = it }

    override suspend fun liveCategories(): List<Category> {
        // filter() is invoked again for each category inside the lambda, not read once.
        val base = delegate.liveCategories().filterNot { filter().hiddenLiveCategories.containsKey(it.id) }
        val a = adult()
        val afterAdult = if (a.hide) base.filterNot { AdultContent.isAdultName(it.name) } else base
        val k = kids()
        // Kids mode is an allow-list: with kids enabled and an empty allowedLive, no live
        // categories are returned, even ones that passed the earlier stages.
        return if (k.enabled) afterAdult.filter { it.id in k.allowedLive } else afterAdult
    }

    override suspend fun vodCategories(): List<Category> {
        val base = delegate.vodCategories().filterNot { filter().hiddenMovieCategories.containsKey(it.id) }
        val a = adult()
        val afterAdult = if (a.hide) base.filterNot { AdultContent.isAdultName(it.name) } else base
        val k = kids()
        return if (k.enabled) afterAdult.filter { it.id in k.allowedMovie } else afterAdult
    }

    override suspend fun seriesCategories(): List<Category> {
        val base = delegate.seriesCategories().filterNot { filter().hiddenSeriesCategories.containsKey(it.id) }
        val a = adult()
        val afterAdult = if (a.hide) base.filterNot { AdultContent.isAdultName(it.name) } else base
        val k = kids()
        return if (k.enabled) afterAdult.filter { it.id in k.allowedSeries } else afterAdult
    }

    override suspend fun liveStreams(categoryId: String?): List<Channel> {
        val f = filter(); val k = kids(); val a = adult()
        // A request for a hidden, adult or non-allowed category returns empty before the delegate
        // is queried at all.
        if (categoryId != null && f.hiddenLiveCategories.containsKey(categoryId)) return emptyList()
        // The adult ID set is fetched only when hiding is on, because the first fetch costs a
        // category request to the delegate.
        val aLive = if (a.hide) adultLiveIds() else emptySet()
        if (a.hide && categoryId != null && categoryId in aLive) return emptyList()
        if (k.enabled && categoryId != null && categoryId !in k.allowedLive) return emptyList()
        // Per-item checks are still needed because a null categoryId requests every channel,
        // including those in hidden categories.
        var ch = delegate.liveStreams(categoryId)
            .filter { !f.hiddenChannels.containsKey(it.streamId) }
            .filterNot { it.categoryId?.let { cid -> f.hiddenLiveCategories.containsKey(cid) } ?: false }
        // Live channels are also dropped by their own isAdult flag, while movies and series below
        // are judged only by category.
        if (a.hide) ch = ch.filterNot { it.isAdult || (it.categoryId != null && it.categoryId in aLive) }
        // A channel whose categoryId is null stays only if allowedLive contains null.
        if (k.enabled) ch = ch.filter { it.categoryId in k.allowedLive }
        return ch
    }

    override suspend fun movies(categoryId: String?): List<Movie> {
        val f = filter(); val k = kids(); val a = adult()
        if (categoryId != null && f.hiddenMovieCategories.containsKey(categoryId)) return emptyList()
        val aMovie = if (a.hide) adultMovieIds() else emptySet()
        if (a.hide && categoryId != null && categoryId in aMovie) return emptyList()
        if (k.enabled && categoryId != null && categoryId !in k.allowedMovie) return emptyList()
        var mv = delegate.movies(categoryId)
            .filter { !f.hiddenMovies.containsKey(it.streamId) }
            .filterNot { it.categoryId?.let { cid -> f.hiddenMovieCategories.containsKey(cid) } ?: false }
        // Movies with a null categoryId always pass the adult stage.
        if (a.hide) mv = mv.filterNot { it.categoryId != null && it.categoryId in aMovie }
        if (k.enabled) mv = mv.filter { it.categoryId in k.allowedMovie }
        return mv
    }

    override suspend fun series(categoryId: String?): List<Series> {
        val f = filter(); val k = kids(); val a = adult()
        if (categoryId != null && f.hiddenSeriesCategories.containsKey(categoryId)) return emptyList()
        val aSeries = if (a.hide) adultSeriesIds() else emptySet()
        if (a.hide && categoryId != null && categoryId in aSeries) return emptyList()
        if (k.enabled && categoryId != null && categoryId !in k.allowedSeries) return emptyList()
        var sr = delegate.series(categoryId)
            .filter { !f.hiddenSeries.containsKey(it.seriesId) }
            .filterNot { it.categoryId?.let { cid -> f.hiddenSeriesCategories.containsKey(cid) } ?: false }
        if (a.hide) sr = sr.filterNot { it.categoryId != null && it.categoryId in aSeries }
        // Series outside allowedSeries are dropped here even when the request named no category.
        if (k.enabled) sr = sr.filter { it.categoryId in k.allowedSeries }
        return sr
    }
}
