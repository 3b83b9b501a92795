package com.example.iptv.data

import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** The Json the backend replies and the saved state are decoded and encoded with. */
val persistenceJson: Json = Json {
    // Unknown keys are skipped and defaults are written, so newer replies and older saved state
    // both decode.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Hosts of the app's own backend; requests to them follow [BACKEND_URL_SETTING]. */
private val BACKEND_HOSTS = setOf(
    "api.worker.example", "api.sync-service.example", "api.favshare.example", "access.example", "support.example",
)

/**
 * System property (or, in upper case, environment variable `IPTV_BACKEND_URL`) naming a base URL
 * that replaces the origin of every backend request; unset, the built-in URLs are used.
 */
const val BACKEND_URL_SETTING = "iptv.backend.url"

internal fun backendUrl(url: String): String {
    // The system property wins over the environment variable. Trailing slashes are dropped, and a
    // blank value counts as unset.
    val base = (System.getProperty(BACKEND_URL_SETTING) ?: System.getenv("IPTV_BACKEND_URL"))
        ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return url
    val uri = runCatching { URI(url) }.getOrNull() ?: return url
    if (uri.host !in BACKEND_HOSTS) return url
    return base + (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
}

private val backendClient: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(15))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()

private suspend fun sendText(request: HttpRequest): String? = withContext(Dispatchers.IO) {
    // Any exception, including a timeout, becomes null. Error statuses still return their body.
    runCatching { backendClient.send(request, HttpResponse.BodyHandlers.ofString()).body() }.getOrNull()
}

/** POSTs [body] as JSON; the reply body on any status, or null when there is no reply. */
suspend fun httpPostJson(url: String, body: String): String? = sendText(
    HttpRequest.newBuilder(URI(backendUrl(url)))
        .timeout(Duration.ofSeconds(30))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build()
)

/** GETs [url] as text; null when there is no reply or the status is not 2xx. */
suspend fun httpGetText(url: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val request = HttpRequest.newBuilder(URI(backendUrl(url))).timeout(Duration.ofSeconds(30)).GET().build()
        backendClient.send(request, HttpResponse.BodyHandlers.ofString()).takeIf { it.statusCode() in 200..299 }?.body()
    }.getOrNull()
}

/** GET [url]; the body bytes, or null on a non-2xx status or any failure. */
suspend fun httpGetBytes(url: String): ByteArray? = try {
    // A new client is made and closed on each call. This URL does not go through backendUrl.
    io.ktor.client.HttpClient().use { client ->
        val response = client.get(url)
        if (response.status.isSuccess()) response.readRawBytes() else null
    }
} catch (e: CancellationException) {
    // Cancellation is rethrown so that the caller's cancel still propagates.
    throw e
} catch (_: Throwable) {
    null
}

/** [s] escaped for use between the quotes of a JSON string. */
fun jsonEscape(s: String): String = buildString(s.length + 8) {
    for (c in s) {
        when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u").append(c.code.toString(16).padStart(4, '0'))
            else -> append(c)
        }
    }
}

/**
 * Runs [block], retrying up to [attempts] times in all with a growing pause while [shouldRetry]
 * accepts the failure; the last failure is rethrown.
 */
suspend fun <T> retryTransport(
    attempts: Int = 3,
    shouldRetry: (Throwable) -> Boolean = { true },
    block: suspend () -> T,
): T {
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (t: Throwable) {
            // Cancellation is never retried. With attempts = 1 or less, the first failure is
            // thrown.
            if (t is CancellationException || attempt >= attempts || !shouldRetry(t)) throw t
            // The pause grows linearly: with 3 attempts, the waits are 1 s and then 2 s before the
            // third failure is thrown.
            delay(1_000L * attempt)
            attempt++
        }
    }
}
