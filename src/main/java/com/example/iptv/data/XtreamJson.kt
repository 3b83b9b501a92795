package com.example.iptv.data

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * HTTP client for the Xtream API. Panels often answer JSON as text/html, so the JSON converter
 * takes any content type; non-2xx answers do not throw, so the callers' own status checks run.
 * The engine is injectable, like [defaultM3uClient]'s.
 */
fun defaultClient(engine: HttpClientEngine? = null): HttpClient {
    val config: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false
        install(ContentNegotiation) {
            // isLenient accepts unquoted keys and values. coerceInputValues turns a null for a
            // non-null field with a default into that default, so "allowed_output_formats": null
            // gives an empty list.
            json(
                Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true },
                contentType = ContentType.Any,
            )
        }
    }
    // Without an engine, HttpClient(config) uses the engine found on the classpath.
    return if (engine != null) HttpClient(engine, config) else HttpClient(config)
}

/** The primitive's text, or null for JSON null, arrays and objects. */
private fun JsonElement?.primitiveText(): String? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()

/**
 * The text is trimmed first, so " 42 " reads as 42. "4.5" gives null here.
 */
fun JsonElement?.asIntOrNull(): Int? = primitiveText()?.toIntOrNull()

fun JsonElement?.asLongOrNull(): Long? = primitiveText()?.toLongOrNull()

fun JsonElement?.asDoubleOrNull(): Double? = primitiveText()?.toDoubleOrNull()

/** Number or string as text; blank counts as missing. */
fun JsonElement?.asStringOrNull(): String? = primitiveText()?.takeIf { it.isNotEmpty() }

/** 1 / "1" (any non-zero number) is true; anything else is false. */
fun JsonElement?.asBoolFromInt(): Boolean = (asIntOrNull() ?: 0) != 0

/** An array of strings, or a single string, as a list without blank entries. */
fun JsonElement?.asStringListOrEmpty(): List<String> = when (this) {
    is JsonArray -> mapNotNull { it.asStringOrNull() }
    else -> listOfNotNull(asStringOrNull())
}

/** Base64 text decoded as UTF-8; text that is not base64 of UTF-8 is returned as it is. */
fun String.decodeBase64Soft(): String = try {
    // The basic decoder rejects URL-safe or line-broken base64, and that text comes back
    // unchanged. A new CharsetDecoder reports malformed UTF-8 instead of substituting, so bytes
    // that are not text also return the original.
    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(trim()))).toString()
} catch (_: IllegalArgumentException) {
    this
} catch (_: CharacterCodingException) {
    this
}

/**
 * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call. In
 * UTC, 0 gives "1970-01-01:00-00".
 */
private val TIMESHIFT_START = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")

/** Start of a timeshift window as the API wants it in the path: local `yyyy-MM-dd:HH-mm`. */
fun formatTimeshiftStart(unixSec: Long): String =
    TIMESHIFT_START.format(Instant.ofEpochSecond(unixSec).atZone(ZoneId.systemDefault()))
