/*
 * Checks the text parsers: M3U entries with their group, logo and kind, byte-level decoding
 * through a declared charset, XMLTV grouping, folded-name search and optional gzip. Each test
 * calls its parser directly on literal input and compares the result with expected values.
 */
package com.example.iptv.data

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals

class ParsersTest {
    @Test
    fun m3uPlaylistGivesEntriesWithGroupLogoAndKind() {
        val text = """
            #EXTM3U url-tvg="http://h/xmltv.php"
            #EXTINF:-1 tvg-id="news.one" tvg-logo="http://h/n.png" group-title="News",News One
            http://h/live/u/p/1.ts
            #EXTINF:-1 group-title="Shows",Show - S02E05
            http://h/series/u/p/9.mkv
            #EXTINF:-1 group-title="Films, Drama" tvg-logo="http://h/f.png",Film
            http://h/f
        """.trimIndent()
        val entries = M3uParser.parseEntries(text)
        assertEquals(3, entries.size)
        // The entry gets its name, URL, live kind, logo, group and tvg-id.
        assertEquals(M3uEntry("News One", "http://h/live/u/p/1.ts", M3uKind.LIVE, "http://h/n.png", "News", "news.one"), entries[0])
        // "Show - S02E05" gives series name "Show" with the dash and spaces trimmed, season 2 and
        // episode 5.
        assertEquals(Triple("Show", 2, 5), Triple(entries[1].seriesName, entries[1].season, entries[1].episode))
        assertEquals(M3uKind.SERIES, entries[1].kind)
        // A comma inside a quoted attribute value stays in it.
        assertEquals(M3uEntry("Film", "http://h/f", M3uKind.MOVIE, "http://h/f.png", "Films, Drama"), entries[2])
    }

    @Test
    fun singleBytePlaylistLinesDecodeThroughTheDeclaredCharset() {
        // "#EXTINF:-1,<alef lam>" in windows-1256, then a URL, with CRLF endings.
        val bytes = byteArrayOf(*"#EXTINF:-1,".toByteArray(), 0xC7.toByte(), 0xE1.toByte(), 13, 10, *"http://h/a.ts\r\n".toByteArray())
        val decoder = TextDecoder("windows-1256")
        val parser = M3uStreamParser()
        // `feed` takes a byte count and passes decoded lines to the parser; `finish` passes any
        // last line still held.
        decoder.feed(bytes, bytes.size, parser::accept)
        decoder.finish(parser::accept)
        assertEquals(listOf("\u0627\u0644"), parser.finish().map { it.name })
        // windows-1252 has its own quotes and euro sign at 0x80..0x9F.
        val quoted = byteArrayOf(*"#EXTINF:-1,".toByteArray(), 0x93.toByte(), 0x80.toByte(), 0x94.toByte(), 10, *"http://h/b.ts".toByteArray())
        val parser1252 = M3uStreamParser()
        TextDecoder("windows-1252").run { feed(quoted, quoted.size, parser1252::accept); finish(parser1252::accept) }
        assertEquals(listOf("\u201C\u20AC\u201D"), parser1252.finish().map { it.name })
    }

    @Test
    fun xmltvProgrammesAreGroupedPerChannelAndSorted() {
        val now = System.currentTimeMillis() / 1000
        fun t(sec: Long) = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
            .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochSecond(sec)) + " +0000"
        val xml = """<tv>
            <programme start="${t(now + 3600)}" stop="${t(now + 7200)}" channel="News.One"><title>Later</title></programme>
            <programme start="${t(now)}" stop="${t(now + 3600)}" channel="News.One"><title><![CDATA[Tom &amp; Jerry]]></title><desc>A &lt;b&gt;</desc></programme>
            <programme start="${t(now - 86400)}" stop="${t(now - 80000)}" channel="news.one"><title>Old</title></programme>
        </tv>"""
        val guide = XmltvParser.parse(xml)
        // Channel keys are lowercased, so both spellings land under one key. The programme from a
        // day ago is dropped, and the rest are sorted by start time. CDATA text has its entities
        // decoded.
        assertEquals(listOf("Tom & Jerry", "Later"), guide["news.one"]!!.map { it.title })
        assertEquals("A <b>", guide["news.one"]!![0].desc)
        // The +0200 offset is subtracted, so the result is two hours before the same clock time
        // read as UTC.
        assertEquals(1704103200L, XmltvParser.xmltvTimeToEpochSeconds("20240101120000 +0200"))
    }

    @Test
    fun searchFoldsMarksAndRanksPrefixHitsFirst() {
        val names = listOf("Best of \u0645\u0633\u0644\u0633\u0644", "\u0645\u064F\u0633\u064E\u0644\u0652\u0633\u064E\u0644 One", "Other")
        // The query folds to match the start of the second name but only the middle of the first,
        // so the prefix hit ranks first.
        assertEquals(names.take(2).reversed(), rankByFoldedName(names, normalizeForMatch("\u0645\u0633\u0644\u0633\u0644")) { it })
        // The query's surrounding spaces are trimmed and its case folded before matching.
        assertEquals(listOf("Other"), filterByFoldedName(names, "  OTHER ", FoldedNames(names) { it }) { it })
    }

    @Test
    fun gzipDataIsDecompressedAndPlainDataPassesThrough() {
        val zipped = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write("#EXTM3U".toByteArray()) } }.toByteArray()
        // Gzip input is decompressed to text, while input that is not gzip is decoded as it is.
        assertEquals("#EXTM3U", decodeMaybeGzip(zipped))
        assertEquals("plain", decodeMaybeGzip("plain".toByteArray()))
    }
}
