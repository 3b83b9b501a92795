@file:JvmName("XmltvParserKt")

package com.example.iptv.data

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * XMLTV URL from an Xtream playlist URL: get.php → xmltv.php.
 * The type= and output= parameters are replaced with `_x=1`/`_y=1`.
 */
fun deriveXmltvUrl(playlistUrl: String): String {
    // A URL without get.php yields an empty string, which fetchXmltvEpg treats as no EPG.
    if (!Regex("/get\\.php", RegexOption.IGNORE_CASE).containsMatchIn(playlistUrl)) return ""
    var u = playlistUrl.replace(Regex("/get\\.php", RegexOption.IGNORE_CASE), "/xmltv.php")
    // Replaces the whole parameter, keeping the leading ? or & so the query stays well formed.
    u = u.replace(Regex("([?&])type=[^&]*", RegexOption.IGNORE_CASE), "$1_x=1")
    u = u.replace(Regex("([?&])output=[^&]*", RegexOption.IGNORE_CASE), "$1_y=1")
    return u
}

/** Reads url-tvg / x-tvg-url / tvg-url from the M3U header line. */
fun epgUrlFromM3u(content: String): String =
    epgUrlFromM3uHeader(content.lineSequence().firstOrNull()?.trim() ?: "")

/** EPG URL from the first M3U line; `#EXTM3U` is matched case-insensitively. Only the first URL of a comma list is used. */
fun epgUrlFromM3uHeader(headerLine: String): String {
    if (!headerLine.trim().startsWith("#EXTM3U", ignoreCase = true)) return ""
    val v = Regex("(?:url-tvg|x-tvg-url|tvg-url)=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        .find(headerLine)?.groupValues?.getOrNull(1)?.trim() ?: ""
    // A comma list like "a.xml,b.xml" gives just "a.xml".
    return v.substringBefore(',').trim()
}

/** Downloads XMLTV and parses it; empty map on a blank URL, a failed download or a parse error. */
suspend fun fetchXmltvEpg(url: String, wanted: Set<String>? = null): Map<String, List<XmltvProgramme>> {
    if (url.isBlank()) return emptyMap()
    val bytes = httpGetBytes(url) ?: return emptyMap()
    // Any exception while decoding or parsing becomes an empty map instead of propagating.
    return runCatching { XmltvParser.parse(decodeMaybeGzip(bytes), wanted) }.getOrElse { emptyMap() }
}
