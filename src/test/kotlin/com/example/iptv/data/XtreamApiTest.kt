/*
 * Checks the Xtream client and its repository against a mock HTTP engine that answers each request
 * by its `action` query parameter. Every test builds an XtreamApi through `api`. Repository tests
 * wrap that api in XtreamRepository and read typed lists and stream URLs from it. The cases cover
 * sign-in and how refusals map to reasons, list rows that lack ids, episodes grouped by season,
 * movie details merged into the listed movie, and Base64 guide titles. Fields arrive as JSON
 * strings or numbers, and the assertions show both forms decode to the same values.
 */
package com.example.iptv.data

import com.example.iptv.domain.Category
import com.example.iptv.domain.XtreamCredentials
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.util.Base64
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class XtreamApiTest {
    /** A panel answering by `action`, as text/html the way panels do. */
    private fun api(status: HttpStatusCode = HttpStatusCode.OK, answers: Map<String?, String>) =
        XtreamApi(XtreamCredentials("panel.test", 8080, "u", "p"), defaultClient(MockEngine { req ->
            val action = req.url.parameters["action"]
            // A sign-in request carries no action, so it is keyed by null in `answers`. An action
            // missing from the map gets an empty JSON array. The one status applies to every
            // answer, so a non-OK status refuses all requests. Bodies go out as text/html, so
            // decoding must not depend on the content type.
            respond(answers[action] ?: "[]", status, headersOf(HttpHeaders.ContentType, "text/html"))
        }))

    @Test
    fun signInReadsTheAccountAndMapsRefusals() = runTest {
        val ok = api(answers = mapOf(null to """{"user_info":{"username":"u","auth":1,"status":"Active",
            "exp_date":"1900000000","is_trial":"0","active_cons":"2","max_connections":"3",
            "allowed_output_formats":["m3u8","ts"],"extra":true},"server_info":{"port":"8080"}}"""))
        // Numbers sent as strings, such as exp_date "1900000000", come back as numbers. The
        // unknown "extra" field does not stop the decoding.
        val info = ok.authenticate()
        assertEquals(listOf(1900000000L, 2L, 3L), listOf(info.expDate, info.activeConnections.toLong(), info.maxConnections.toLong()))
        assertEquals(listOf("m3u8", "ts"), info.allowedFormats)

        val expired = api(answers = mapOf(null to """{"user_info":{"auth":0,"status":"Expired","exp_date":"1000"}}"""))
        // auth 0 makes authenticate throw, and the exception keeps the status and expiry for
        // `reason` and `lapsedAt`, which are judged against a caller-given time.
        val e = assertFailsWith<XtreamAuthException> { expired.authenticate() }
        // The expiry 1000 lies before the time 2000, so the reason is Expired and lapsedAt returns
        // 1000.
        assertEquals(AccountRefusal.Expired, e.reason(2000))
        assertEquals(1000L, e.lapsedAt(2000))
        // A null status with expiry 5000, still ahead of 2000, gives NotAccepted. A "Banned"
        // status with no expiry gives Banned.
        assertEquals(AccountRefusal.NotAccepted, XtreamAuthException(null, 5000, null).reason(2000))
        assertEquals(AccountRefusal.Banned, XtreamAuthException("Banned", null, null).reason(2000))

        val refused = api(HttpStatusCode.Forbidden, mapOf(null to "<html>denied</html>"))
        // A 403 with an HTML body surfaces as XtreamHttpRefusalException carrying the HTTP code,
        // not as a JSON decoding failure.
        assertEquals(403, assertFailsWith<XtreamHttpRefusalException> { refused.authenticate() }.code)
    }

    @Test
    fun listsCarryTheirCategoriesAndSkipRowsWithoutIds() = runTest {
        // The second category has a null id and the second live row has no stream_id. Both are
        // dropped, so each list yields one row. The live row's category_id is the number 1, yet it
        // comes back as the string "1".
        val repo = XtreamRepository(api(answers = mapOf(
            "get_live_categories" to """[{"category_id":"1","category_name":"News"},{"category_id":null}]""",
            "get_live_streams" to """[{"num":1,"name":"One","stream_id":"11","category_id":1,"is_adult":"1"},{"name":"no id"}]""",
            "get_vod_streams" to """[{"name":"Film","stream_id":21,"rating_5based":"4.5","container_extension":"mkv","category_id":"2"}]""",
            "get_series" to """[{"series_id":"31","name":"Show","backdrop_path":["http://b/1.jpg"],"description":"d","category_id":"3"}]""",
        )))
        assertEquals(listOf(Category("1", "News")), repo.liveCategories())
        val ch = repo.liveStreams(null).single()
        // stream_id "11" reads as 11, and is_adult "1" reads as true.
        assertEquals(listOf(11, 1), listOf(ch.streamId, ch.num))
        assertEquals("1", ch.categoryId)
        assertEquals(true, ch.isAdult)
        val movie = repo.movies(null).single()
        assertEquals(4.5, movie.ratingFiveBased)
        // A movie URL is host, port, /movie/, user, password, then the stream id with its
        // container_extension, here 21.mkv.
        assertEquals("http://panel.test:8080/movie/u/p/21.mkv", repo.movieUrl(movie))
        // A live recording URL uses /live/ and the .ts extension.
        assertEquals("http://panel.test:8080/live/u/p/11.ts", repo.recordUrl(ch))
        val show = repo.series(null).single()
        // The backdrop_path array stays a list, and description fills plot.
        assertEquals(listOf("http://b/1.jpg"), show.backdropPaths)
        assertEquals("d", show.plot)
    }

    @Test
    fun seriesInfoGroupsEpisodesBySeason() = runTest {
        // Episode groups keyed "1" and "2" become season map keys 1 and 2.
        val details = api(answers = mapOf("get_series_info" to """{"seasons":[],"info":{"name":"Show"},
            "episodes":{"1":[{"id":"501","episode_num":"2","title":"E2","container_extension":"mkv",
            "info":{"cover_big":"http://c.jpg","duration_secs":"1500"}}],"2":[{"id":502,"episode_num":1,"season":"2"}]}}"""))
            .getSeriesDetails(31)
        assertEquals("Show", details.series.name)
        val e = details.seasons.getValue(1).single()
        // The episode's info.cover_big is exposed as movieImage.
        assertEquals(listOf("501", "mkv", "http://c.jpg"), listOf(e.id, e.containerExtension, e.info?.movieImage))
        assertEquals(1500, e.info?.durationSecs)
        val e2 = details.seasons.getValue(2).single()
        // The numeric id 502 reads as the string "502". No container_extension is given, so the
        // episode falls back to "mp4".
        assertEquals(listOf("502", "mp4"), listOf(e2.id, e2.containerExtension))
    }

    @Test
    fun movieDetailsEnrichTheListedMovie() = runTest {
        val a = api(answers = mapOf(
            "get_vod_streams" to """[{"name":"Film","stream_id":21,"stream_icon":"http://p.jpg"}]""",
            "get_vod_info" to """{"info":{"plot":"","description":"About","actors":"A, B","tmdb_id":603,
                "backdrop_path":["http://bd.jpg"],"duration_secs":"7200","releasedate":"1999-03-31"},
                "movie_data":{"container_extension":"mkv"}}""",
        ))
        val repo = XtreamRepository(a)
        // movieDetails fetches get_vod_info for the listed movie. The empty plot gives way to the
        // description "About", tmdb_id 603 becomes "603", and movie_data's container_extension
        // fills the movie's extension.
        val d = repo.movieDetails(repo.movies(null).single())
        assertEquals(listOf("About", "A, B", "603", "1999-03-31"), listOf(d.plot, d.cast, d.tmdbId, d.releaseDate))
        assertEquals("mkv", d.movie.containerExtension)
        assertEquals("http://bd.jpg", repo.movieBackdrop(d.movie))
        assertEquals(7200, d.durationSecs)
    }

    @Test
    fun shortEpgDecodesBase64Titles() = runTest {
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        // The title is the Base64 of a UTF-8 string with a non-ASCII middle dot. The description
        // is plain text that is not valid Base64 and is kept unchanged. The string start and the
        // numeric stop both decode to Long, and now_playing 1 reads as true.
        val epg = api(answers = mapOf("get_short_epg" to """{"epg_listings":[{"id":"1","epg_id":"e","title":"${b64("Nachrichten · 20 Uhr")}",
            "description":"not base64!","start_timestamp":"1700000000","stop_timestamp":1700003600,"now_playing":1}]}""")).getShortEpg(11)
        val e = epg.single()
        assertEquals("Nachrichten · 20 Uhr", e.title)
        assertEquals("not base64!", e.description)
        assertEquals(listOf(1700000000L, 1700003600L), listOf(e.start, e.end))
        assertEquals(true, e.nowPlaying)
    }
}
