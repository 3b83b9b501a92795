package com.example.iptv.data

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpRedirect
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException

/** Cap on a downloaded playlist body. */
internal const val MAX_PLAYLIST_BYTES = 96L * 1024 * 1024

/** User-Agent sent with every playlist request. */
const val PLAYER_USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

/**
 * The hard anti-stalling timeout budget.
 *
 * - **Connect**: 20 s.
 * - **Socket** (the gap *between* received bytes): 60 s. This is what actually
 *   kills a truly stalled download — a dead-but-open connection then fails
 *   promptly instead of hanging forever.
 * - **Request** (total wall-clock): **unlimited**. The list is a live stream
 *   parsed line-by-line as it arrives (see `readPlaylist`); a healthy
 *   multi-MB playlist can legitimately outlast any fixed total cap — a 40 MB
 *   body at only 1 MB/s takes 40 s on its own — so a total cap would abort a
 *   perfectly healthy download. Progress is bounded by the socket timeout
 *   instead: a download making *some* progress is never treated as stalled.
 */
fun defaultM3uClient(engine: HttpClientEngine? = null): HttpClient {
    val config: HttpClientConfig<*>.() -> Unit = {
        // Fail on 4xx/5xx with ResponseException carrying the status code.
        expectSuccess = true

        // Identify as a libVLC player.
        install(UserAgent) { agent = PLAYER_USER_AGENT }

        // Follow redirects, including https → http downgrades.
        install(HttpRedirect) { allowHttpsDowngrade = true }

        // Accept gzip/deflate; decode transparently.
        install(ContentEncoding) { gzip(); deflate(); identity() }

        install(HttpTimeout) {
            connectTimeoutMillis = 20_000
            socketTimeoutMillis = 60_000
            requestTimeoutMillis = Long.MAX_VALUE // total wall-clock: unlimited (see above)
        }
    }
    // The engine is injectable, so a caller-supplied engine receives the same plugin configuration
    // as the default one.
    return if (engine != null) HttpClient(engine, config) else HttpClient(config)
}

class M3uClient(
    private val client: HttpClient = defaultM3uClient(),
    private val maxBytes: Long = MAX_PLAYLIST_BYTES,
) {
    /**
     * Download and parse a playlist, STREAMING the body line-by-line.
     * Failures surface as [M3uException]; cancellation is rethrown as is.
     */
    suspend fun fetch(url: String): M3uPlaylist = try {
        client.prepareGet(url).execute { response -> readPlaylist(response) }
    } catch (e: M3uException) {
        // Rethrown unchanged so the kind and status set in readPlaylist aren't replaced with
        // Network by the Throwable branch below.
        throw e
    } catch (e: CancellationException) {
        // Must come before the Throwable catch, or cancellation would be rewrapped as an
        // M3uException.
        throw e // structured concurrency: never swallow cancellation
    } catch (e: ResponseException) {
        val status = e.response.status.value
        throw M3uException(kindForStatus(status), status, M3uCause.of(e))
    } catch (t: Throwable) {
        throw M3uException(
            if (isTimeout(t)) M3uErrorKind.Timeout else M3uErrorKind.Network,
            cause = M3uCause.of(t),
        )
    }

    /**
     * This closes the injected HttpClient, so a client shared with other code is closed along with
     * it.
     */
    fun close() = client.close()

    /**
     * Read the DECODED body incrementally and feed [M3uStreamParser] line by
     * line — the playlist is never assembled as one String, so peak memory is
     * one body chunk plus one partial line. The byte cap is enforced from the
     * actual decoded byte count as it accumulates (not a Content-Length guess),
     * so a lying header can't allow an oversized body through.
     */
    private suspend fun readPlaylist(response: HttpResponse): M3uPlaylist {
        val status = response.status.value
        // The status is rechecked here, even though expectSuccess rejects 4xx/5xx, so a 1xx or 3xx
        // response that reaches the body is never parsed as a playlist.
        if (status !in 200..299) throw M3uException(kindForStatus(status), status)

        val charset = TextDecoder(declaredCharsetName(response))
        val parser = M3uStreamParser()
        val onLine = { line: String -> parser.accept(line) }
        val channel = response.bodyAsChannel()
        val chunk = ByteArray(READ_CHUNK_BYTES)

        var totalBytes = 0L
        while (true) {
            val n = channel.readAvailable(chunk, 0, chunk.size)
            // Read until a zero or negative count, which ends the body; n is never above the chunk
            // size.
            if (n <= 0) break
            totalBytes += n
            // Checked before the chunk is decoded, so an oversized body fails without parsing the
            // bytes past the cap; with the 96 MiB default, a body of 100,663,297 bytes fails on
            // the read that crosses it.
            if (totalBytes > maxBytes) {
                throw M3uException(M3uErrorKind.TooLarge, status)
            }
            charset.feed(chunk, n, onLine)
        }
        // Flushes whatever remains in the decoder, so a final line without a trailing newline
        // still reaches the parser.
        charset.finish(onLine)

        // This runs before finish(), so a non-playlist body reports NotAPlaylist rather than
        // Empty.
        if (!parser.looksLikePlaylist) {
            throw M3uException(M3uErrorKind.NotAPlaylist, status)
        }
        val entries = parser.finish()
        if (entries.isEmpty()) throw M3uException(M3uErrorKind.Empty, status)
        return M3uPlaylist(entries, epgUrlFromM3uHeader(parser.headerLine))
    }

    /** `charset=` from the Content-Type header, lowercased; null if absent. */
    private fun declaredCharsetName(response: HttpResponse): String? {
        val contentType = response.headers[HttpHeaders.ContentType] ?: return null
        // When the header has no charset the result is an empty string, which takeIf turns into
        // null, so TextDecoder gets null rather than "".
        return contentType.substringAfter("charset=", "")
            .substringBefore(';')
            .trim()
            .trim('"')
            .lowercase()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Match on the exception's class/message. Kept deliberately loose: the
     * mapping only picks the user-facing [M3uErrorKind] wording.
     */
    private fun isTimeout(t: Throwable): Boolean {
        val name = (t::class.simpleName ?: "").lowercase()
        val msg = (t.message ?: "").lowercase()
        // For example, a class named SocketTimeoutException or the message "Read timed out" maps
        // to Timeout.
        return "timeout" in name || "timeout" in msg || "timed out" in msg
    }
}

internal fun kindForStatus(status: Int): M3uErrorKind = when (status) {
    401, 402, 403 -> M3uErrorKind.Auth
    404, 410 -> M3uErrorKind.NotFound
    in 500..599 -> M3uErrorKind.ServerError
    else -> M3uErrorKind.NotAPlaylist
}

/** Bytes pulled from the channel per read — bounds the per-read allocation. */
private const val READ_CHUNK_BYTES = 64 * 1024
