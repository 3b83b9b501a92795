/*
 * XtreamApi talks to an Xtream-style server's player_api.php and builds playback URLs, using one
 * HttpClient and one set of credentials. Each query sends a GET carrying username and password,
 * plus an action and any ids. It reads the body into a transport DTO and maps that to domain
 * objects, dropping rows whose id cannot be read and filling defaults for missing fields. Only
 * authenticate turns HTTP 401/403 and a failed auth flag into dedicated exceptions. The EPG calls
 * turn failures into empty lists, the other fetchers let them propagate, and the URL builders make
 * no request. close shuts the shared client, so it belongs after the last call.
 */
package com.example.iptv.data

import com.example.iptv.domain.Category
import com.example.iptv.domain.Channel
import com.example.iptv.domain.EpgEntry
import com.example.iptv.domain.Episode
import com.example.iptv.domain.EpisodeInfo
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.domain.Series
import com.example.iptv.domain.SeriesDetails
import com.example.iptv.domain.UserInfo
import com.example.iptv.domain.XtreamCredentials

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * Xtream Codes API client.
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)

class XtreamApi(
    private val credentials: XtreamCredentials,
    private val client: HttpClient = defaultClient(),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private val apiUrl: String = "${credentials.baseUrl}/player_api.php"

    // ─── Auth / Account ──────────────────────────────────────────────────────

    suspend fun authenticate(): UserInfo {
        // No action parameter is sent, so the response is the account block that the DTO reads as
        // user_info.
        val httpResp = client.get(apiUrl) {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
        }
        // The status is captured before the body is read, because a refusal page often fails to
        // deserialise and the status must still be available in the catch below.
        val refusedCode = when (httpResp.status.value) {
            401, 403 -> httpResp.status.value
            else     -> null
        }
        val dto = try {
            httpResp.body<AuthResponseDto>()
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown before the generic handler, so a cancelled login
            // is never turned into a refusal or parse error.
            throw e
        } catch (t: Throwable) {
            // An authentication refusal takes priority over parser errors –
            // otherwise a wrong user would be reported as a "parse error".
            if (refusedCode != null) throw XtreamHttpRefusalException(refusedCode)
            // With a non-refusal status, such as 200 or 500, the original parse error propagates
            // unchanged.
            throw t
        }
        // A body that parses but lacks user_info still reports a 401/403 as a refusal first, and
        // only otherwise becomes an IllegalStateException.
        val ui = dto.userInfo ?: run {
            if (refusedCode != null) throw XtreamHttpRefusalException(refusedCode)
            throw IllegalStateException("No user_info in response")
        }
        // Only a value of 1 passes; a value that cannot be read as an int yields null and fails
        // the check too, so "0" or an absent field both raise XtreamAuthException.
        val auth = ui.auth.asIntOrNull()
        if (auth != 1) {
            // Blank status and message are passed as null, so the exception carries either real
            // server text or nothing.
            throw XtreamAuthException(
                statusRaw = ui.status?.trim()?.takeIf { it.isNotEmpty() },
                expDate = ui.expDate.asLongOrNull(),
                serverMessage = ui.message?.takeIf { it.isNotBlank() },
            )
        }
        // Missing fields get defaults rather than failing: username and status become "", active
        // connections 0 and max connections 1.
        return UserInfo(
            username = ui.username ?: "",
            status = ui.status ?: "",
            expDate = ui.expDate.asLongOrNull(),
            isTrial = ui.isTrial.asBoolFromInt(),
            activeConnections = ui.activeCons.asIntOrNull() ?: 0,
            maxConnections = ui.maxConnections.asIntOrNull() ?: 1,
            createdAt = ui.createdAt.asLongOrNull(),
            allowedFormats = ui.allowedFormats,
        )
    }

    // ─── Categories ──────────────────────────────────────────────────────────

    suspend fun getLiveCategories(): List<Category> = fetchCategories("get_live_categories")
    /**
     * All three category calls share fetchCategories and differ only in the action string sent.
     */
    suspend fun getVodCategories(): List<Category> = fetchCategories("get_vod_categories")
    suspend fun getSeriesCategories(): List<Category> = fetchCategories("get_series_categories")

    /**
     * Unlike authenticate and the EPG calls, network and parse errors are not caught here and
     * reach the caller.
     */
    private suspend fun fetchCategories(action: String): List<Category> {
        val dto = client.get(apiUrl) {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            parameter("action", action)
        }.body<List<CategoryDto>>()
        // Rows whose category id cannot be read are dropped, so the result can be shorter than the
        // server list; a missing name becomes "".
        return dto.mapNotNull { d ->
            val id = d.categoryId.asStringOrNull() ?: return@mapNotNull null
            Category(
                id = id,
                name = d.categoryName ?: "",
                parentId = d.parentId.asStringOrNull(),
            )
        }
    }

    // ─── Live Streams ────────────────────────────────────────────────────────

    /**
     * Fetches live streams. Pass categoryId to get only that category.
     * Without categoryId returns all channels.
     */
    suspend fun getLiveStreams(categoryId: String? = null): List<Channel> {
        val dto = client.get(apiUrl) {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            parameter("action", "get_live_streams")
            // category_id is sent only when given, and without it the server is expected to return
            // every channel.
            if (categoryId != null) parameter("category_id", categoryId)
        }.body<List<LiveStreamDto>>()
        // Channels without a readable stream id are skipped, because that id is needed to build
        // the stream URL; a missing num becomes 0.
        return dto.mapNotNull { d ->
            val streamId = d.streamId.asIntOrNull() ?: return@mapNotNull null
            // Blank icon and EPG ids are turned into null, so callers test only for null.
            Channel(
                streamId = streamId,
                num = d.num.asIntOrNull() ?: 0,
                name = d.name ?: "",
                streamIcon = d.streamIcon?.takeIf { it.isNotBlank() },
                epgChannelId = d.epgChannelId?.takeIf { it.isNotBlank() },
                categoryId = d.categoryId.asStringOrNull(),
                isAdult = d.isAdult.asBoolFromInt(),
                added = d.added.asLongOrNull(),
            )
        }
    }

    // ─── VOD Movies ──────────────────────────────────────────────────────────

    suspend fun getMovies(categoryId: String? = null): List<Movie> {
        val dto = client.get(apiUrl) {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            // containerExtension is copied as-is and may be null; movieStreamUrl later falls back
            // to mp4.
            parameter("action", "get_vod_streams")
            if (categoryId != null) parameter("category_id", categoryId)
        }.body<List<VodStreamDto>>()
        return dto.mapNotNull { d ->
            val streamId = d.streamId.asIntOrNull() ?: return@mapNotNull null
            Movie(
                streamId = streamId,
                name = d.name ?: "",
                streamIcon = d.streamIcon?.takeIf { it.isNotBlank() },
                rating = d.rating.asDoubleOrNull(),
                ratingFiveBased = d.rating5.asDoubleOrNull(),
                categoryId = d.categoryId.asStringOrNull(),
                containerExtension = d.containerExtension,
                added = d.added.asLongOrNull(),
            )
        }
    }

    // ─── Series ──────────────────────────────────────────────────────────────

    suspend fun getSeries(categoryId: String? = null): List<Series> {
        val dto = client.get(apiUrl) {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            parameter("action", "get_series")
            if (categoryId != null) parameter("category_id", categoryId)
        }.body<List<SeriesDto>>()
        // Entries lacking a readable series id are dropped. A blank or missing plot falls back to
        // description, and cast falls back to actors. releaseDate takes the alternate field only
        // when the first is null.
        return dto.mapNotNull { d ->
            val id = d.seriesId.asIntOrNull() ?: return@mapNotNull null
            Series(
                seriesId = id,
                name = d.name ?: "",
                cover = d.cover?.takeIf { it.isNotBlank() },
                backdropPaths = d.backdropPath.asStringListOrEmpty(),
                plot = d.plot?.takeIf { it.isNotBlank() } ?: d.description.asStringOrNull(),
                rating = d.rating.asDoubleOrNull(),
                ratingFiveBased = d.rating5.asDoubleOrNull(),
                categoryId = d.categoryId.asStringOrNull(),
                genre = d.genre,
                cast = d.cast?.takeIf { it.isNotBlank() } ?: d.actors.asStringOrNull(),
                director = d.director,
                releaseDate = d.releaseDate ?: d.releaseDateAlt,
                lastModified = d.lastModified.asLongOrNull(),
            )
        }
    }

    // ─── Series Detail ───────────────────────────────────────────────────────

    suspend fun getSeriesDetails(seriesId: Int): SeriesDetails {
        val dto = client.get(apiUrl) {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            parameter("action", "get_series_info")
            // The argument is sent as series_id and also reused as the Series id, whatever the
            // response's info block says.
            parameter("series_id", seriesId)
        }.body<SeriesInfoDto>()

        // When info is present it is mapped like getSeries. Otherwise a placeholder with an empty
        // name and null fields is built, so a SeriesDetails is returned even for a bare episode
        // list.
        val series = dto.info?.let { i ->
            Series(
                seriesId = seriesId,
                name = i.name ?: "",
                cover = i.cover?.takeIf { it.isNotBlank() },
                backdropPaths = i.backdropPath.asStringListOrEmpty(),
                plot = i.plot?.takeIf { it.isNotBlank() } ?: i.description.asStringOrNull(),
                rating = i.rating.asDoubleOrNull(),
                ratingFiveBased = i.rating5.asDoubleOrNull(),
                categoryId = i.categoryId.asStringOrNull(),
                genre = i.genre,
                cast = i.cast?.takeIf { it.isNotBlank() } ?: i.actors.asStringOrNull(),
                director = i.director,
                releaseDate = i.releaseDate ?: i.releaseDateAlt,
                lastModified = i.lastModified.asLongOrNull(),
            )
        } ?: Series(
            seriesId = seriesId,
            name = "",
            cover = null,
            plot = null,
            rating = null,
            ratingFiveBased = null,
            categoryId = null,
            genre = null,
            cast = null,
            director = null,
            releaseDate = null,
            lastModified = null,
        )

        // Season keys arrive as strings; non-numeric keys map to season 0
        val seasons: Map<Int, List<Episode>> = dto.episodes
            ?.mapKeys { (k, _) -> k.toIntOrNull() ?: 0 }
            ?.mapValues { (seasonNum, eps) ->
                eps.map { e ->
                    Episode(
                        id = e.id ?: "",
                        episodeNum = e.episodeNum.asIntOrNull() ?: 0,
                        title = e.title ?: "",
                        containerExtension = e.containerExtension ?: "mp4",
                        info = e.info?.let { ei ->
                            EpisodeInfo(
                                movieImage = (ei.movieImage ?: ei.coverBig)?.takeIf { it.isNotBlank() },
                                plot = ei.plot,
                                duration = ei.duration,
                                durationSecs = ei.durationSecs.asIntOrNull(),
                                rating = ei.rating.asDoubleOrNull(),
                            )
                        },
                        season = e.season.asIntOrNull() ?: seasonNum,
                    )
                }
            } ?: emptyMap()

        // seasons is empty when the response has no episodes map. Because mapKeys keeps the later
        // list when two keys collapse to the same number, keys "x" and "y" both become 0 and only
        // "y"'s episodes survive. Each episode's own season field wins over its map key, and
        // missing extensions default to mp4.
        return SeriesDetails(series, seasons)
    }

    // ─── VOD Details ────────────────────────────────────────────────────────

    /**
     * Loads the full VOD info (cast, plot, duration, trailer URL) via
     * `action=get_vod_info`. Returns a [MovieDetails] with [Movie] populated
     * with values from `movie_data` and `info` where present.
     *
     * Errors are not caught here.
     */
    suspend fun getMovieDetails(streamId: Int, baseMovie: Movie): MovieDetails {
        val dto = client.get(apiUrl) {
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            parameter("action", "get_vod_info")
            // The streamId is sent as vod_id; baseMovie supplies name, rating and other fields,
            // which are not re-read from the response.
            parameter("vod_id", streamId)
        }.body<VodInfoResponseDto>()

        // When info is absent, every detail field below is built from null and only the extension
        // and cover logic can still change the movie.
        val info = dto.info
        // movie_data.container_extension takes precedence over the base entry.
        val ext = dto.movieData?.containerExtension ?: baseMovie.containerExtension

        // Cover preferably from `info`, otherwise from `baseMovie`.
        val cover = info?.movieImage?.takeIf { it.isNotBlank() } ?: baseMovie.streamIcon

        // copy keeps every other baseMovie field, so the enriched movie still matches the list
        // entry apart from cover and extension.
        val enrichedMovie = baseMovie.copy(
            streamIcon = cover,
            containerExtension = ext,
        )

        // The lower-case "releasedate" field wins over releaseDate; plot and cast use the same
        // blank-or-null fallback as series.
        return MovieDetails(
            movie = enrichedMovie,
            plot = info?.plot?.takeIf { it.isNotBlank() } ?: info?.description.asStringOrNull(),
            cast = info?.cast?.takeIf { it.isNotBlank() } ?: info?.actors.asStringOrNull(),
            director = info?.director,
            genre = info?.genre,
            releaseDate = info?.releasedate ?: info?.releaseDate,
            duration = info?.duration,
            durationSecs = info?.durationSecs.asIntOrNull(),
            youtubeTrailer = info?.youtubeTrailer?.takeIf { it.isNotBlank() },
            backdropPaths = info?.backdropPath.asStringListOrEmpty(),
            tmdbId = info?.tmdbId.asStringOrNull(),
        )
    }

    // ─── EPG ─────────────────────────────────────────────────────────────────

    /** Short EPG: next [limit] programme entries for the channel. title & description are base64. */
    suspend fun getShortEpg(streamId: Int, limit: Int = 4): List<EpgEntry> {
        // Any failure, network or parse, yields an empty list, so callers cannot tell "no
        // programme" from an error. Coroutine cancellation is passed on.
        return try {
            val resp = client.get(apiUrl) {
                parameter("username", credentials.username)
                parameter("password", credentials.password)
                parameter("action", "get_short_epg")
                parameter("stream_id", streamId)
                // limit is passed straight to the server and is not enforced locally, so the list
                // may hold more or fewer entries.
                parameter("limit", limit)
            }.body<EpgResponseDto>()
            // Missing start or stop timestamps become 0L, which callers can see as an entry at the
            // epoch.
            resp.listings.map { l ->
                EpgEntry(
                    id = l.id ?: "",
                    epgId = l.epgId ?: "",
                    title = (l.title ?: "").decodeBase64Soft(),
                    description = l.description?.decodeBase64Soft(),
                    start = l.startTimestamp.asLongOrNull() ?: 0L,
                    end = l.stopTimestamp.asLongOrNull() ?: 0L,
                    nowPlaying = l.nowPlaying.asBoolFromInt(),
                    hasArchive = l.hasArchive.asBoolFromInt(),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of quietly yielding an empty
            // list.
            throw e
        } catch (_: Exception) {
            // Only Exception subclasses are caught; Errors such as OutOfMemoryError still
            // propagate.
            emptyList()
        }
    }

    /** Full programme table for the channel, sorted by start time. */
    suspend fun getFullEpg(streamId: Int): List<EpgEntry> {
        // Same failure handling as getShortEpg: every other exception becomes an empty list.
        return try {
            val resp = client.get(apiUrl) {
                parameter("username", credentials.username)
                parameter("password", credentials.password)
                // get_simple_data_table returns the channel's whole listing with no limit
                // parameter.
                parameter("action", "get_simple_data_table")
                parameter("stream_id", streamId)
            }.body<EpgResponseDto>()
            // The mapping matches getShortEpg. sortedBy is stable, so entries with equal starts
            // keep server order, and entries whose start defaulted to 0 come first.
            resp.listings.map { l ->
                EpgEntry(
                    id = l.id ?: "",
                    epgId = l.epgId ?: "",
                    title = (l.title ?: "").decodeBase64Soft(),
                    description = l.description?.decodeBase64Soft(),
                    start = l.startTimestamp.asLongOrNull() ?: 0L,
                    end = l.stopTimestamp.asLongOrNull() ?: 0L,
                    nowPlaying = l.nowPlaying.asBoolFromInt(),
                    hasArchive = l.hasArchive.asBoolFromInt(),
                )
            }.sortedBy { it.start }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }

    // ─── Stream URLs ─────────────────────────────────────────────────────────

    fun liveStreamUrl(channel: Channel, format: String = "m3u8"): String =
        "${credentials.baseUrl}/live/${credentials.username}/${credentials.password}/${channel.streamId}.$format"

    /**
     * A movie without an extension gets ".mp4", e.g. stream 42 becomes
     * ".../movie/user/pass/42.mp4".
     */
    fun movieStreamUrl(movie: Movie): String =
        "${credentials.baseUrl}/movie/${credentials.username}/${credentials.password}/${movie.streamId}.${movie.containerExtension ?: "mp4"}"

    /**
     * Episodes are addressed by their string id rather than a number. An empty id from a missing
     * field would give a path ending in "/.mp4".
     */
    fun episodeStreamUrl(episode: Episode): String =
        "${credentials.baseUrl}/series/${credentials.username}/${credentials.password}/${episode.id}.${episode.containerExtension}"

    /**
     * The path carries the duration in minutes, then the start formatted by formatTimeshiftStart,
     * then the stream id, and the extension is always ts.
     */
    fun timeshiftStreamUrl(channel: Channel, startUnixSec: Long, durationMin: Int): String =
        "${credentials.baseUrl}/timeshift/${credentials.username}/${credentials.password}" +
            "/$durationMin/${formatTimeshiftStart(startUnixSec)}/${channel.streamId}.ts"

    /**
     * Closes the injected client too, so a client passed into the constructor and shared elsewhere
     * becomes unusable there.
     */
    fun close() = client.close()
}
