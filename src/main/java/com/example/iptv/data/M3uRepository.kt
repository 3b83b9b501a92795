package com.example.iptv.data

import com.example.iptv.currentUnixSeconds
import com.example.iptv.domain.Category
import com.example.iptv.domain.Channel
import com.example.iptv.domain.EpgEntry
import com.example.iptv.domain.Episode
import com.example.iptv.domain.EpisodeInfo
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.domain.Series
import com.example.iptv.domain.SeriesDetails
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** File extension of the URL's last path segment (query dropped), or null unless it is
 *  2–4 letters or digits. */
internal fun fileExtensionOf(url: String): String? {
    val tail = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
    return tail.takeIf { it.length in 2..4 && it.all { c -> c.isLetterOrDigit() } }
}

/**
 * Data source for plain playlists (M3U/M3U8): on creation, live channels, movies and series are
 * assembled from the flat [M3uEntry] list. Categories are the playlist's groups.
 *
 * Such a source has no archive: [timeshiftUrl] returns an empty string, and [recordUrl] the same
 * link as [liveUrl].
 *
 * [epgUrl] is the XMLTV address; an empty address means there is no EPG.
 */
class M3uRepository(
    val sourceName: String,
    entries: List<M3uEntry>,
    val hideUrl: Boolean = false,
    val epgUrl: String = "",
) : IptvRepository {

    private val channels: List<Channel>
    private val cats: List<Category>
    private val movieEntries: List<M3uEntry>
    private val movieList: List<Movie>
    /** Movie streamId → the real link. */
    private val movieUrlById: Map<Int, String>
    private val movieCats: List<Category>
    private val seriesBundles: List<SeriesBundle>
    private val seriesList: List<Series>
    /** "series index:episode index" → the episode's real link (same format as in Episode.id). */
    private val episodeUrlById: Map<String, String>
    private val seriesCats: List<Category>

    private class SeriesBundle(
        val series: Series,
        /** Season → its episodes. */
        val seasons: Map<Int, List<Episode>>,
        /** "series index:episode index" → the episode's real link. */
        val urls: Map<String, String>,
    )

    init {
        // Live channels: streamId is the ordinal among the playlist's live entries, num is the same
        // number but from 1.
        channels = entries.filter { it.kind == M3uKind.LIVE }
            .mapIndexed { i, e ->
                Channel(
                    streamId = i,
                    num = i + 1,
                    name = e.name,
                    streamIcon = e.logo,
                    epgChannelId = e.tvgId,
                    categoryId = e.group,
                    url = e.url,
                )
            }
        // Categories keep the order in which groups first appear; the group name serves as both id
        // and title, and channels without a group are left out of the list.
        cats = channels.mapNotNull { it.categoryId }.distinct().map { Category(it, it) }

        // Movies.
        movieEntries = entries.filter { it.kind == M3uKind.MOVIE }
        movieList = movieEntries.mapIndexed { i, e ->
            Movie(
                streamId = i,
                name = e.name,
                streamIcon = e.logo,
                rating = null,
                ratingFiveBased = null,
                categoryId = e.group,
                containerExtension = fileExtensionOf(e.url),
            )
        }
        // Keys match the streamId assigned in movieList because both are numbered by the same
        // index over movieEntries.
        movieUrlById = movieEntries.mapIndexed { i, e -> i to e.url }.toMap()
        movieCats = movieList.mapNotNull { it.categoryId }.distinct().map { Category(it, it) }

        // Series: episodes are grouped by series name, sorted by season and episode, and laid out
        // by season.
        seriesBundles = entries.filter { it.kind == M3uKind.SERIES }
            .groupBy { it.seriesName ?: it.name }
            .entries.mapIndexed { idx, (showName, eps) ->
                val sorted = eps.sortedWith(compareBy({ it.season }, { it.episode }))
                // The poster and category come from the first episode in season/episode order that
                // has them, not from the first entry in the playlist.
                val seriesPoster = sorted.firstOrNull { it.logo != null }?.logo
                val cat = sorted.firstOrNull { it.group != null }?.group
                val urls = HashMap<String, String>(sorted.size)
                val byKey = sorted.mapIndexed { i, e ->
                    val epId = "$idx:$i"
                    // Episode.id uses the series index from groupBy and the episode's position
                    // after sorting, so episodeUrl resolves only ids built by this instance;
                    // rebuilding from a reordered playlist changes them.
                    urls[epId] = e.url
                    // Season 0 or below folds into season 1, so unnumbered episodes and those
                    // explicitly marked season 1 land in one list.
                    val season = e.season.takeIf { it > 0 } ?: 1
                    // Without an explicit episode number, number them in order within the series.
                    val number = e.episode.takeIf { it > 0 } ?: (i + 1)
                    season to Episode(
                        id = epId,
                        episodeNum = number,
                        title = e.name,
                        containerExtension = fileExtensionOf(e.url) ?: "mp4",
                        info = EpisodeInfo(movieImage = e.logo, duration = null, durationSecs = null, plot = null, rating = null),
                        season = season,
                    )
                }
                SeriesBundle(
                    series = Series(
                        seriesId = idx,
                        name = showName,
                        cover = seriesPoster,
                        releaseDate = null,
                        plot = null,
                        rating = null,
                        ratingFiveBased = null,
                        genre = cat,
                        categoryId = cat,
                        cast = null,
                        director = null,
                    ),
                    seasons = byKey.groupBy({ it.first }, { it.second }),
                    urls = urls,
                )
            }
        seriesList = seriesBundles.map { it.series }
        // Keys are unique across series because each one starts with its own series index.
        episodeUrlById = seriesBundles.flatMap { it.urls.entries }.associate { it.key to it.value }
        seriesCats = seriesList.mapNotNull { it.categoryId }.distinct().map { Category(it, it) }
    }

    /**
     * Channel streamId → its `tvg-id`, trimmed and lower-cased.
     * Channels without a `tvg-id` are not included here.
     */
    private val tvgByStreamId: Map<Int, String> = channels.mapNotNull { ch ->
        val tvg = ch.epgChannelId?.trim()?.lowercase(Locale.ROOT)
        if (tvg.isNullOrEmpty()) null else ch.streamId to tvg
    }.toMap()

    /** The XMLTV keys this playlist needs (see tvgByStreamId). */
    private val wantedTvg: Set<String> = tvgByStreamId.values.toSet()

    /**
     * XMLTV from [epgUrl] is loaded once under a mutex and reused
     * until [invalidateAll] resets the loaded flag.
     */
    private val epgMutex = Mutex()
    private var epgLoaded = false
    private var epgByTvg: Map<String, List<XmltvProgramme>> = emptyMap()

    private suspend fun ensureEpg(): Map<String, List<XmltvProgramme>> = epgMutex.withLock {
        // The check and the assignment run under the mutex, so concurrent callers wait for a
        // single XMLTV download instead of starting their own.
        if (!epgLoaded) {
            // With no address or with no channel carrying a tvg-id, nothing is fetched, and the
            // empty result is also marked as loaded.
            epgByTvg = if (epgUrl.isBlank() || wantedTvg.isEmpty()) {
                emptyMap()
            } else {
                fetchXmltvEpg(epgUrl, wantedTvg)
            }
            // The flag is set only after a successful return; if fetchXmltvEpg throws, it stays
            // false and the next call retries.
            epgLoaded = true
        }
        epgByTvg
    }

    /**
     * The channel's programmes from XMLTV by its `tvg-id`, or an empty list if there is no `tvg-id`
     * or nothing is found for it.
     */
    private suspend fun entriesFor(streamId: Int): List<EpgEntry> {
        // tvgByStreamId is keyed by the same trimmed lowercase tvg-id as wantedTvg, so the XMLTV
        // map lookup uses that form.
        val xmltvKey = tvgByStreamId[streamId] ?: return emptyList()
        val xmltvAll = ensureEpg()
        val xmltvProgs = xmltvAll[xmltvKey] ?: return emptyList()
        val now = currentUnixSeconds()
        return xmltvProgs.map { p ->
            EpgEntry(
                id = "", epgId = xmltvKey, title = p.title, description = p.desc,
                start = p.start, end = p.stop,
                nowPlaying = now >= p.start && now < p.stop, hasArchive = false,
            )
        }
    }

    override suspend fun liveCategories(): List<Category> = cats

    override suspend fun vodCategories(): List<Category> = movieCats

    override suspend fun seriesCategories(): List<Category> = seriesCats

    override suspend fun liveStreams(categoryId: String?): List<Channel> =
        if (categoryId == null) channels else channels.filter { it.categoryId == categoryId }

    override suspend fun movies(categoryId: String?): List<Movie> =
        if (categoryId == null) movieList else movieList.filter { it.categoryId == categoryId }

    override suspend fun series(categoryId: String?): List<Series> =
        if (categoryId == null) seriesList else seriesList.filter { it.categoryId == categoryId }

    override suspend fun seriesDetails(id: Int): SeriesDetails {
        // seriesId equals the index in seriesBundles, so getOrNull resolves it directly; an
        // unknown id yields an empty series with no seasons instead of an exception.
        val bundle = seriesBundles.getOrNull(id)
        return if (bundle != null) SeriesDetails(series = bundle.series, seasons = bundle.seasons)
        else SeriesDetails(
            series = Series(
                id, "", null,
                releaseDate = null, plot = null, rating = null, ratingFiveBased = null, genre = null,
                categoryId = null, cast = null, director = null,
            ),
            seasons = emptyMap(),
        )
    }

    /** Movie details are built from the list item itself; the category serves as the genre. */
    override suspend fun movieDetails(movie: Movie): MovieDetails =
        MovieDetails(movie, null, null, null, movie.categoryId, null, null, null, null, emptyList(), null)

    /** Current and upcoming programmes (or all, if there are none), at most [limit]. */
    override suspend fun shortEpg(streamId: Int, limit: Int): List<EpgEntry> {
        val all = entriesFor(streamId)
        if (all.isEmpty()) return all
        val now = currentUnixSeconds()
        // An end of zero is treated as having no end, so such an entry always counts as current or
        // upcoming.
        val upcoming = all.filter { it.end == 0L || it.end > now }
        // If everything has already ended, the whole list is returned so the caller still has
        // something to show; limit is applied after that.
        return upcoming.ifEmpty { all }.take(limit)
    }

    /** Everything found in XMLTV for the channel. */
    override suspend fun fullEpg(streamId: Int): List<EpgEntry> = entriesFor(streamId)

    override fun liveUrl(channel: Channel): String = channel.url.orEmpty()

    override fun movieUrl(movie: Movie): String = movieUrlById[movie.streamId].orEmpty()

    override fun episodeUrl(episode: Episode): String = episodeUrlById[episode.id].orEmpty()

    override fun recordUrl(channel: Channel): String = channel.url.orEmpty()

    override fun timeshiftUrl(channel: Channel, startUnixSec: Long, durationMin: Int): String = ""

    override fun invalidateAll() {
        // The flag is reset without the mutex; the old map is kept and is replaced only at the
        // next ensureEpg.
        epgLoaded = false
    }
}
