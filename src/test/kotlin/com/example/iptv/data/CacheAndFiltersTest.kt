/*
 * Checks the cache and filter wrappers that sit around a repository, and refusal of a download key
 * that cannot be stored. `entries` is one shared playlist with three groups, reused by the cache
 * and filter tests.
 */
package com.example.iptv.data

import com.example.iptv.domain.Category
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CacheAndFiltersTest {
    private val entries = M3uParser.parseEntries("""
        #EXTINF:-1 group-title="News",News One
        http://h/1.ts
        #EXTINF:-1 group-title="XXX Adults",Late
        http://h/2.ts
        #EXTINF:-1 group-title="Kids",Cartoons
        http://h/3.ts
    """.trimIndent())

    @Test
    fun cacheServesTheLastGoodListWhenTheProviderFails() = runTest {
        // CacheStore keeps its file under user.home, read on first use: point it at a scratch folder.
        val home = System.getProperty("user.home")
        // user.home points at a scratch folder only while the store is built and first read, then
        // it is put back.
        System.setProperty("user.home", Files.createTempDirectory("cache").toString())
        val cache = try {
            ListCache(CacheStore()).also { it.get("warm-up") }
        } finally {
            System.setProperty("user.home", home)
        }
        var offline: Boolean? = null
        // Only the offline callback is observed; the clock always returns 42 and the other
        // callbacks do nothing.
        fun caching(delegate: IptvRepository) = CachingRepository(delegate, cache, { 42L }, {}, { offline = it }, {})

        val good = caching(M3uRepository("src", entries)).liveCategories()
        assertEquals(listOf("News", "XXX Adults", "Kids"), good.map(Category::id))
        // A failing repository still answers live categories, from the list the good call cached.
        assertEquals(good, caching(OfflineOnlyRepository()).liveCategories())
        // VOD categories were never cached, so the failure surfaces as an exception.
        assertFailsWith<IllegalStateException> { caching(OfflineOnlyRepository()).vodCategories() }
        // The failure was reported as offline.
        assertEquals(true, offline)
    }

    @Test
    fun downloadKeyThatCanBeKeptNowhereIsRefused() {
        // No keychain here, and a folder where the key file goes: the master key can't be stored.
        val home = System.getProperty("user.home")
        val scratch = Files.createTempDirectory("keyless").toFile()
        // A folder sits where the key file would be written, so the key cannot be saved there.
        File(scratch, ".galraren/galraren-dl.key").mkdirs()
        System.setProperty("user.home", scratch.path)
        try {
            assertFailsWith<IllegalStateException> { DownloadCrypto.newContentKey(File(scratch, "film.mp4.k")) }
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun adultAndKidsFiltersHideTheirCategories() = runTest {
        val m3u = M3uRepository("src", entries)
        // The filter hides "News One", and the adult group is hidden without any explicit setting.
        val adultHidden = FilteringRepository(m3u, { ContentFilter(hiddenChannels = mapOf(0 to "News One")) })
        assertEquals(listOf("News", "Kids"), adultHidden.liveCategories().map { it.id })
        assertEquals(listOf("Cartoons"), adultHidden.liveStreams(null).map { it.name })
        assertEquals(emptyList(), adultHidden.liveStreams("XXX Adults"))

        // Once adult content is revealed, all three streams show.
        val revealed = FilteringRepository(m3u, { ContentFilter() }, adult = { AdultFilter(AdultContent.hiding(adultRevealed = true)) })
        assertEquals(3, revealed.liveStreams(null).size)
        // The kids filter lets through only the live groups on its allowed list.
        val kids = FilteringRepository(m3u, { ContentFilter() }, kids = { KidsFilter(enabled = true, allowedLive = setOf("Kids")) })
        assertEquals(listOf("Kids"), kids.liveCategories().map { it.id })
        assertEquals(emptyList(), kids.liveStreams("News"))

        assertTrue(AdultContent.meetsAgeRequirement("1", "1", "1990"))
        // An impossible day in February fails the age check.
        assertFalse(AdultContent.meetsAgeRequirement("31", "2", "1990"))
        // A birth year ten years back fails the check.
        assertFalse(AdultContent.meetsAgeRequirement("1", "1", (java.time.LocalDate.now().year - 10).toString()))
    }
}
