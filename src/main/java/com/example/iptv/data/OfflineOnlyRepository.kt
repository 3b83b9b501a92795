/*
 * Implements IptvRepository with no state for the no-network case. The ten suspend fetches all
 * delegate to one throwing helper and ignore their arguments, such as categoryId or limit. The
 * five URL builders and invalidateAll return at once without touching anything.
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
 * Repository for when there is no network: every fetch fails immediately with
 * an "offline" IllegalStateException, and every URL is empty.
 */
internal class OfflineOnlyRepository : IptvRepository {
    /**
     * Because it returns Nothing, it can serve as the body of each override below whatever that
     * override's declared type. A fetch therefore never yields an empty list or default object;
     * the failure reaches the caller only as the thrown exception.
     */
    private fun offline(): Nothing = throw IllegalStateException("offline")

    override suspend fun liveCategories(): List<Category> = offline()
    override suspend fun vodCategories(): List<Category> = offline()
    override suspend fun seriesCategories(): List<Category> = offline()
    override suspend fun liveStreams(categoryId: String?): List<Channel> = offline()
    override suspend fun movies(categoryId: String?): List<Movie> = offline()
    override suspend fun series(categoryId: String?): List<Series> = offline()
    override suspend fun seriesDetails(id: Int): SeriesDetails = offline()
    override suspend fun movieDetails(movie: Movie): MovieDetails = offline()
    override suspend fun shortEpg(streamId: Int, limit: Int): List<EpgEntry> = offline()
    override suspend fun fullEpg(streamId: Int): List<EpgEntry> = offline()
    /**
     * The URL builders are not suspend and return an empty string instead of throwing, so building
     * a link never fails in this repository.
     */
    override fun liveUrl(channel: Channel): String = ""
    override fun movieUrl(movie: Movie): String = ""
    override fun episodeUrl(episode: Episode): String = ""
    // No network, so there's nothing to record or time-shift either.
    override fun recordUrl(channel: Channel): String = ""
    override fun timeshiftUrl(channel: Channel, startUnixSec: Long, durationMin: Int): String = ""
    /**
     * There is no cache here, so invalidating is a no-op.
     */
    override fun invalidateAll() = Unit
}
