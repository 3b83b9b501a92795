package com.example.iptv.data

import com.example.iptv.currentUnixSeconds
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * XMLTV parser → programme list per channel.
 *
 * Scans the XML with Regex (global scan, lazy). Attribute order, single/double quotes and
 * whitespace are tolerated. CDATA / entities in <title>/<desc> are decoded. Anything that ended
 * more than 6h ago is dropped and so is anything starting more than 14 days out.
 */
object XmltvParser {

    private val programmeRe = Regex("<programme\\b([^>]*)>([\\s\\S]*?)</programme>")
    private val attrRe = Regex("([\\w-]+)\\s*=\\s*[\"']([^\"']*)[\"']")
    private val titleRe = Regex("<title\\b[^>]*>([\\s\\S]*?)</title>")
    private val descRe = Regex("<desc\\b[^>]*>([\\s\\S]*?)</desc>")
    private val cdataRe = Regex("<!\\[CDATA\\[([\\s\\S]*?)]]>")
    private val tagRe = Regex("<[^>]+>")
    private val hexEntityRe = Regex("&#x([0-9A-Fa-f]+);")
    private val decEntityRe = Regex("&#(\\d+);")
    private val wsRe = Regex("\\s+")
    private val offsetRe = Regex("^([+-])(\\d{2})(\\d{2})$")

    fun parse(xml: String, wanted: Set<String>? = null): Map<String, List<XmltvProgramme>> {
        val now = currentUnixSeconds()
        val keepFrom = now - 6 * 3600L
        val keepTo = now + 14 * 86400L
        val out = LinkedHashMap<String, MutableList<XmltvProgramme>>()

        for (m in programmeRe.findAll(xml)) {
            val attrs = parseAttrs(m.groupValues[1])
            // Lowercased, so wanted ids must be lowercase to match.
            val channel = attrs["channel"]?.let { cleanXmlText(it).lowercase() } ?: ""
            if (channel.isEmpty()) continue
            if (wanted != null && channel !in wanted) continue
            val start = xmltvTimeToEpochSeconds(attrs["start"]) ?: continue
            // Without a stop time a programme is taken to last 30 minutes.
            val stop = xmltvTimeToEpochSeconds(attrs["stop"]) ?: (start + 1800)
            // Keeps entries overlapping the window from 6 hours ago to 14 days ahead.
            if (stop < keepFrom || start > keepTo) continue
            val body = m.groupValues[2]
            val title = titleRe.find(body)?.groupValues?.get(1)?.let(::cleanXmlText) ?: ""
            val desc = descRe.find(body)?.groupValues?.get(1)?.let(::cleanXmlText)?.takeIf { it.isNotBlank() }
            out.getOrPut(channel) { ArrayList() }.add(XmltvProgramme(channel, start, stop, title, desc))
        }
        // Sorting happens once after the scan because feed order is not guaranteed.
        for (list in out.values) list.sortBy { it.start }
        return out
    }

    private fun parseAttrs(s: String): Map<String, String> =
        attrRe.findAll(s).associate { it.groupValues[1] to it.groupValues[2] }

    private fun cleanXmlText(raw: String): String {
        var s = raw
        s = cdataRe.replace(s) { it.groupValues[1] }
        s = tagRe.replace(s, "")
        // &amp; is decoded last so "&amp;lt;" ends up as the literal "&lt;" and is not turned into
        // "<".
        s = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        // Code points above 0xFFFF are cut to one 16-bit char by toChar.
        s = hexEntityRe.replace(s) { m ->
            m.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: m.value
        }
        s = decEntityRe.replace(s) { m ->
            m.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: m.value
        }
        s = s.replace("&amp;", "&")
        return wsRe.replace(s, " ").trim()
    }

    /** XMLTV time `YYYYMMDDHHMMSS ±ZZZZ` → epoch seconds (no offset = UTC). */
    fun xmltvTimeToEpochSeconds(raw: String?): Long? {
        if (raw == null) return null
        val t = raw.trim()
        val digits = t.takeWhile { it.isDigit() }
        if (digits.length < 8) return null
        val year = digits.substring(0, 4).toIntOrNull() ?: return null
        val month = digits.substring(4, 6).toIntOrNull() ?: return null
        val day = digits.substring(6, 8).toIntOrNull() ?: return null
        // Missing or non-numeric hour, minute or second count as 0, so "20240101" is midnight UTC.
        val hour = part(digits, 8)
        val min = part(digits, 10)
        val sec = part(digits, 12)
        var offsetSec = 0L
        // The offset is whatever follows the leading digits
        val om = offsetRe.find(t.drop(digits.length).trim())
        if (om != null) {
            val sign = if (om.groupValues[1] == "-") -1 else 1
            offsetSec = sign * (om.groupValues[2].toLong() * 3600 + om.groupValues[3].toLong() * 60)
        }
        val days = daysFromCivil(year, month, day)
        // Subtracts the offset to get UTC: "20240101120000 +0200" is 10:00 UTC.
        return days * 86400L + hour * 3600L + min * 60L + sec - offsetSec
    }

    private fun part(digits: String, i: Int): Int =
        if (i + 2 <= digits.length) digits.substring(i, i + 2).toIntOrNull() ?: 0 else 0

    // Days since 1970-01-01 for a Gregorian calendar date (timezone-free)
    private fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        // Treats January and February as months 10 and 11 of the previous year, so the leap day
        // falls at the end of the shifted year.
        val y = if (m <= 2) y0 - 1 else y0
        // Floors toward negative infinity so years before 0 land in the right 400-year era.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = (y - era * 400).toLong()
        val mp = if (m > 2) m - 3 else m + 9
        // Day of the shifted year: mp=0 (March) gives 0, mp=11 (February) gives 337.
        val doy = (153 * mp + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 719468 is the day count of 1970-01-01 in this era scheme, so 1970-01-01 returns 0 and
        // 1970-03-01 returns 59.
        return era * 146097L + doe - 719468L
    }
}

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
