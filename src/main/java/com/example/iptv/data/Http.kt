package com.example.iptv.data

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** GET [url]; the body bytes, or null on a non-2xx status or any failure. */
suspend fun httpGetBytes(url: String): ByteArray? = try {
    HttpClient().use { client ->
        val response = client.get(url)
        if (response.status.isSuccess()) response.readRawBytes() else null
    }
} catch (e: CancellationException) {
    throw e
} catch (_: Throwable) {
    null
}
