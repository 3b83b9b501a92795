/*
 * Checks that an M3U source is fetched, sorted into live, movie and series content with their
 * URLs, reports failures by kind, and reads its XMLTV guide. `client` builds an M3uClient on a
 * mock engine that answers every request with a given status and body. The guide test serves
 * gzipped XMLTV from a local HTTP server instead.
 */
package com.example.iptv.data

import com.sun.net.httpserver.HttpServer
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class M3uSourceTest {
    /**
     * The mock engine returns the same body and status for any URL.
     */
    private fun client(status: HttpStatusCode = HttpStatusCode.OK, body: String) =
        M3uClient(defaultM3uClient(MockEngine { respond(body, status) }))

    @Test
    fun playlistBecomesChannelsMoviesAndSeriesByGroup() = runTest {
        val playlist = client(body = """
            #EXTM3U url-tvg="http://guide.test/epg.xml,http://other.xml"
            #EXTINF:-1 tvg-id="one" group-title="News",News One
            http://h/live/1.m3u8
            #EXTINF:-1 tvg-logo="http://h/f.jpg" group-title="Films",Film
            http://h/movie/u/p/7.mkv?token=1
            #EXTINF:-1 group-title="Shows",Show S01E02
            http://h/series/u/p/9.mp4
            #EXTINF:-1 group-title="Shows",Show S01E01
            http://h/series/u/p/8.avi
        """.trimIndent()).fetch("http://h/list.m3u")
        // From a comma-separated url-tvg list, only the first URL is used.
        assertEquals("http://guide.test/epg.xml", playlist.epgUrl)
        val repo = M3uRepository("src", playlist.entries, epgUrl = playlist.epgUrl)
        // The Films and Shows groups do not show up among the live categories.
        assertEquals(listOf("News"), repo.liveCategories().map { it.id })
        assertEquals("http://h/live/1.m3u8", repo.liveUrl(repo.liveStreams("News").single()))
        val film = repo.movies("Films").single()
        // The container extension comes from the URL path, ignoring the query string.
        assertEquals(listOf("mkv", "http://h/f.jpg"), listOf(film.containerExtension, film.streamIcon))
        assertEquals("http://h/movie/u/p/7.mkv?token=1", repo.movieUrl(film))
        val show = repo.series("Shows").single()
        val eps = repo.seriesDetails(show.seriesId).seasons.getValue(1)
        // Episodes are sorted by number, so S01E01, listed last in the playlist, comes first, and
        // eps[1] is episode 2.
        assertEquals(listOf(1 to "avi", 2 to "mp4"), eps.map { it.episodeNum to it.containerExtension })
        assertEquals("http://h/series/u/p/9.mp4", repo.episodeUrl(eps[1]))
    }

    @Test
    fun failuresHaveTheirKinds() = runTest {
        suspend fun kind(status: HttpStatusCode, body: String) =
            assertFailsWith<M3uException> { client(status, body).fetch("http://h/x") }
        val notFound = kind(HttpStatusCode.NotFound, "")
        assertEquals(M3uErrorKind.NotFound to 404, notFound.kind to notFound.httpStatus)
        // An HTML page sent with status 200 is rejected as not a playlist.
        assertEquals(M3uErrorKind.NotAPlaylist, kind(HttpStatusCode.OK, "<html>login</html>").kind)
        // A header line with no entries counts as empty.
        assertEquals(M3uErrorKind.Empty, kind(HttpStatusCode.OK, "#EXTM3U\n").kind)
    }

    @Test
    fun m3uSourceReadsItsXmltvGuide() = runTest {
        val now = Instant.now().epochSecond
        fun t(sec: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(sec)) + " +0000"
        // The guide uses channel "One" and "one", while the entry's tvg-id is "ONE " with a
        // trailing space. Both match, so case and surrounding spaces are ignored, and "two" is
        // left out.
        val xml = """<tv><programme start="${t(now - 600)}" stop="${t(now + 600)}" channel="One"><title>Now On</title></programme>
            <programme start="${t(now + 600)}" stop="${t(now + 1200)}" channel="one"><title>Next</title></programme>
            <programme start="${t(now)}" stop="${t(now + 600)}" channel="two"><title>Other</title></programme></tv>"""
        // The guide is gzipped and served under a .gz path, so it is decompressed after download.
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(xml.toByteArray()) } }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/epg.xml.gz") { ex -> ex.sendResponseHeaders(200, gz.size.toLong()); ex.responseBody.use { it.write(gz) } }
        server.start()
        try {
            val entries = M3uParser.parseEntries("#EXTINF:-1 tvg-id=\"ONE \",One\nhttp://h/1.ts")
            val repo = M3uRepository("src", entries, epgUrl = "http://127.0.0.1:${server.address.port}/epg.xml.gz")
            val epg = repo.shortEpg(0, 4)
            // The programme spanning the present is marked as now playing; the next one is not.
            assertEquals(listOf("Now On" to true, "Next" to false), epg.map { it.title to it.nowPlaying })
        } finally {
            server.stop(0)
        }
    }
}
