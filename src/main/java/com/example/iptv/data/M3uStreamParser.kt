package com.example.iptv.data

/**
 * Streaming m3u parser.
 *
 * Fed one raw source line at a time, it only keeps the one pending EXTINF and
 * the running entry list on the heap. [headerLine] and [looksLikePlaylist]
 * describe what has been seen so far.
 */
class M3uStreamParser {

    var headerLine: String = ""
        private set
    private var sawExtInf = false
    private var pending: ExtInf? = null
    private val out = ArrayList<M3uEntry>()
    private var first = true

    private class ExtInf(val name: String, val logo: String?, val group: String?, val tvgId: String?)

    /** True once an #EXTM3U header, an EXTINF line or any entry has been seen. */
    val looksLikePlaylist: Boolean
        get() = headerLine.isNotEmpty() || sawExtInf || out.isNotEmpty()

    /**
     * Accept one source line.  Handles the UTF-8 BOM on the first line, trims
     * whitespace, skips blanks, and absorbs the #EXTINF/URL pair or the bare-URL
     * form (one URL per line, no #EXTINF anywhere).
     */
    fun accept(rawLine: String) {
        // The BOM is stripped only from the very first line fed in; a BOM on any later line stays
        // and the line is treated as text.
        val line = (if (first) rawLine.removePrefix("\uFEFF") else rawLine).trim()
        first = false
        if (line.isEmpty()) return
        // EXTINF is tested before the generic '#' branch, otherwise it would be swallowed as a
        // comment.
        if (line.startsWith("#EXTINF", ignoreCase = true)) {
            sawExtInf = true
            // A second EXTINF before any URL replaces the first, so only the last one pairs with
            // the next URL.
            pending = parseExtInf(line)
            return
        }
        if (line.startsWith("#")) {
            // Only the first #EXTM3U line is kept; later header lines are ignored.
            if (headerLine.isEmpty() && line.startsWith("#EXTM3U", ignoreCase = true)) {
                headerLine = line
            }
            return
        }
        // A URL line.  Either it pairs with a pending EXTINF or it is a bare URL
        // (m3u without EXTINF, optionally followed by " #... Name:<name>").
        val ei = pending
        // Cleared before use so each EXTINF pairs with at most one URL; a second URL after it is
        // not paired with it.
        pending = null
        if (ei != null) {
            out += buildEntry(ei, line)
        } else if (!sawExtInf) {
            // Only synthesise a bare-URL entry if the body has no #EXTINF at all;
            // otherwise an orphan URL is ignored.
            parseSimple(line)?.let { out += it }
        }
    }

    /**
     * Returns the live list, not a copy, so later accept calls keep changing what the caller
     * holds.
     */
    fun finish(): List<M3uEntry> = out

    private fun parseExtInf(line: String): ExtInf {
        // The name follows the first comma outside a quoted attribute value, so a comma inside
        // one (group-title="News, Local") stays in the attribute.
        var quoted = false
        val comma = line.indices.firstOrNull { i ->
            if (line[i] == '"') quoted = !quoted
            line[i] == ',' && !quoted
        } ?: line.length
        // With no comma the name is empty and falls back to tvg-name, then "Untitled".
        val name = line.substring(comma).removePrefix(",").trim()
        val attrs = parseAttrs(line.substring(0, comma))
        return ExtInf(
            name = name.ifBlank { attrs["tvg-name"].orEmpty().ifBlank { "Untitled" } },
            logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
            group = attrs["group-title"]?.takeIf { it.isNotBlank() },
            tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
        )
    }

    private fun buildEntry(info: ExtInf, url: String): M3uEntry {
        val kind = classify(url, info.group, info.name)
        var season = 0
        var episode = 0
        var seriesName: String? = null
        if (kind == M3uKind.SERIES) {
            val m = seRe.find(info.name)
            if (m != null) {
                // Either alternation branch can match, so the unmatched pair is blank; "S02E05"
                // fills groups 1 and 2, while "2x05" fills 3 and 4.
                season = m.groupValues[1].ifBlank { m.groupValues[3] }.toIntOrNull() ?: 0
                episode = m.groupValues[2].ifBlank { m.groupValues[4] }.toIntOrNull() ?: 0
                // For "Show - S01E02" the cut is "Show"; if the marker starts the name, the cut is
                // blank and the full name is used.
                val cut = info.name.substring(0, m.range.first).trim().trim('-', '.', '_', ' ')
                seriesName = cut.ifBlank { info.name }
            } else {
                seriesName = info.name
            }
        }
        return M3uEntry(
            name = info.name, url = url, kind = kind,
            logo = info.logo, group = info.group, tvgId = info.tvgId,
            seriesName = seriesName, season = season, episode = episode,
        )
    }

    private fun parseSimple(raw: String): M3uEntry? {
        // Bare form:  `http://host:port/path #... Name:<name>`
        // The URL part is everything up to the first ` #`.
        val urlText = raw.substringBefore(" #").trim()
        // A plain "http" prefix also admits https URLs.
        if (!urlText.startsWith("http", ignoreCase = true)) return null
        if (urlText.any { it.isWhitespace() }) return null
        val rest = raw.substringAfter(" #", "").trim()
        val nameHint = rest.substringAfter("Name:", "").trim()
        // The fallback number follows the list size, so "Channel 3" means two entries came before,
        // including EXTINF ones.
        val name = nameHint.ifEmpty { "Channel ${out.size + 1}" }
        return M3uEntry(
            name = name, url = urlText,
            kind = classify(urlText, null, name),
        )
    }

    private companion object {
        val attrRe = Regex("""([\w-]+)="([^"]*)"""")
        /**
         * The season takes at most 2 digits and the episode at most 3, so "S100E01" can still
         * match on a later part of the text.
         */
        val seRe = Regex(
            """[sS](\d{1,2})[\s._-]*[eExX](\d{1,3})|(\d{1,2})[xX](\d{1,3})""",
        )

        fun parseAttrs(s: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            // Keys are lower-cased, and a repeated key keeps its last value.
            for (m in attrRe.findAll(s)) out[m.groupValues[1].lowercase()] = m.groupValues[2]
            return out
        }

        fun classify(url: String, group: String?, name: String): M3uKind {
            // The query string is dropped so that suffix checks look at the path.
            val u = url.substringBefore('?').lowercase()
            val g = group?.lowercase().orEmpty()
            return when {
                // The order matters: URL path markers decide before the extension, and the
                // extension decides before the group title.
                u.contains("/series/") -> M3uKind.SERIES
                u.contains("/movie/") -> M3uKind.MOVIE
                u.endsWith(".m3u8") || u.endsWith(".ts") -> M3uKind.LIVE
                u.endsWithVideoFile() -> if (seRe.containsMatchIn(name)) M3uKind.SERIES else M3uKind.MOVIE
                g.contains("series") -> M3uKind.SERIES
                g.contains("vod") || g.contains("movie") || g.contains("film") -> M3uKind.MOVIE
                else -> M3uKind.LIVE
            }
        }

        fun String.endsWithVideoFile(): Boolean =
            endsWith(".mp4") || endsWith(".mkv") || endsWith(".avi") ||
                endsWith(".m4v") || endsWith(".mov") || endsWith(".flv")
    }
}
