package com.example.iptv.data

import io.ktor.http.decodeURLQueryComponent

/** Percent-decodes a query value; returns it unchanged if it has no `%` or decoding fails. */
private fun percentDecode(value: String): String {
    if ('%' !in value) return value
    // Malformed escapes make the decode throw, so the raw value is returned.
    return runCatching {
        value.decodeURLQueryComponent(plusIsSpace = false)
    }.getOrDefault(value)
}

/**
 * Scheme of the form RFC 3986 calls 'scheme' — a letter, then letter / digit /
 * `+` / `.` / `-` — directly followed by a `:` that does not start a port number.
 */
private val SCHEME_RE = Regex("""^[a-zA-Z][a-zA-Z0-9+.\-]*:(?!\d)""")

/** Invisible characters (zero-width marks, BOM, directional marks and overrides)
 *  that would corrupt host / credentials. */
private const val INVISIBLE_MARKS =
    "\u200b\u200c\u200d\ufeff\u200e\u200f\u061c\u202a\u202b\u202c\u202d\u202e"

/**
 * Strip all whitespace and the listed invisible Unicode marks from a raw
 * input, and prepend `http://` when the URL has no scheme. Returns null for
 * an empty result or a URL with a scheme other than http / https.
 */
fun normalizeM3uUrl(raw: String): String? {
    val cleaned = buildString(raw.length) {
        for (c in raw) {
            // All whitespace is removed, including inner spaces, and not only at the ends.
            if (c.isWhitespace() || c in INVISIBLE_MARKS) continue
            append(c)
        }
    }
    if (cleaned.isEmpty()) return null
    if (cleaned.startsWith("http://", ignoreCase = true) ||
        cleaned.startsWith("https://", ignoreCase = true)) return cleaned
    // No scheme at all? Default to http://. A host with a port like
    // "server.example:8080" does not match SCHEME_RE because its colon is
    // followed by a digit; it gets the http:// prefix. Any other scheme
    // like "ftp://host/file" matches SCHEME_RE and is rejected.
    if (SCHEME_RE.containsMatchIn(cleaned)) return null
    return "http://$cleaned"
}

/**
 * Shape check for an Xtream `get.php` playlist URL: `get.php` plus both
 * credentials as query parameters, in any order. Returns null when the
 * username, password or host is missing.
 */
fun parseXtreamGetPhp(url: String): XtreamUrl? {
    if (!url.contains("get.php", ignoreCase = true)) return null
    // The username needs one or more characters; the password may be empty, as in "password=&".
    val username = Regex("""[?&]username=([^&#]+)""").find(url)
        ?.groupValues?.getOrNull(1) ?: return null
    val password = Regex("""[?&]password=([^&#]*)""").find(url)
        ?.groupValues?.getOrNull(1) ?: return null
    // Userinfo is not handled: in "user@host" the captured host would include "user@".
    val host = Regex("""://([^:/?#]+)""").find(url)
        ?.groupValues?.getOrNull(1) ?: return null
    val https = url.startsWith("https", ignoreCase = true)
    // Without an explicit port, https gives 443 and anything else gives 80.
    val port = Regex("""://[^:/?#]+:(\d+)""").find(url)
        ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: (if (https) 443 else 80)
    return XtreamUrl(host, port, https, percentDecode(username), percentDecode(password))
}

/**
 * Map an Xtream `get.php` URL to [M3uRoute.Xtream]; any other URL maps to
 * [M3uRoute.Flat].
 */
fun m3uLoginRoute(url: String): M3uRoute =
    parseXtreamGetPhp(url)?.let {
        M3uRoute.Xtream(it.host, it.port, it.useHttps, it.username, it.password)
    } ?: M3uRoute.Flat
