/*
 * Exercises the backend client functions, persistence, notices, reminder alarms and downloads
 * against the local server from TestPanel. `route` sends paths under /media/ to `serveMedia` and
 * answers any other GET with a gate configuration. Every other request body is parsed as JSON and
 * stored in `bodies` under its action, then answered with a fixed reply for that action. Tests can
 * therefore check both what a function returns and what it sent. `serveMedia` breaks its first
 * full response on purpose and records each Range header in `ranges`, which lets the download test
 * check how the transfer resumed.
 */
package com.example.iptv.data

import com.example.iptv.TestPanel
import com.example.iptv.body
import com.example.iptv.reply
import com.example.iptv.state.settleLicenseCheck
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The backend jobs against a local stand-in server, reached through the backend URL setting. */
class BackendTest : TestPanel("iptv-home") {
    /** Request bodies received, by action. */
    private val bodies = Collections.synchronizedMap(mutableMapOf<String, String>())
    /**
     * Range headers in arrival order. The download test expects exactly two entries here.
     */
    private val ranges = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Seeded, so the bytes are the same on every run. At 300 000 bytes, the break after 100 000
     * falls a third of the way into the body.
     */
    private val media = Random(7).nextBytes(300_000)
    /**
     * Counts media requests that carry no Range header; only the first of them breaks off.
     */
    private var mediaCalls = 0

    override fun route(ex: HttpExchange) {
        // Checked before the GET branch, because media requests are GETs too.
        if (ex.requestURI.path.startsWith("/media/")) return serveMedia(ex)
        if (ex.requestMethod == "GET") return ex.reply("""{"enabled":false,"allowedUsers":["amy"]}""")
        val body = ex.body()
        // Every non-GET body must be a JSON object with an `action` field. `getValue` throws
        // otherwise, which fails the handler.
        val req = persistenceJson.parseToJsonElement(body).jsonObject
        val action = req.getValue("action").jsonPrimitive.content
        // A later call with the same action overwrites the earlier body, so tests see the latest
        // body sent for each action.
        bodies[action] = body
        ex.reply(when (action) {
            "deviceRegister" -> """{"ok":true,"registered":true}"""
            "uploadCodeClaim" -> """{"ok":true,"uploadCode":"K7M2QX9P"}"""
            "playlists" -> """{"ok":true,"playlists":[{"id":"p1","name":"Home","locked":true,"extra":1}]}"""
            "playlistOpen" -> if (req["id"]?.jsonPrimitive?.content == "busy")
                """{"ok":true,"status":"rate_limited","url":"http://h/x.m3u","message":"Slow down"}"""
            else """{"ok":true,"name":"Home","url":"http://h/get.php","hiddenLiveCategories":["9"],"epgUrl":"http://h/e.xml"}"""
            "syncGet" -> """{"ok":true,"data":{"favChannels":[1,2],"removedChannels":[[3,5000]],
                "progress":[{"url":"http://h/movie/u/p/7.mp4","title":"Seven","subtitle":"","positionMs":900,"durationMs":1000,"at":4000}],
                "removedProgress":[{"k":"u:http://h/movie/u/p/8.mp4","at":4500}],"updatedAt":5000},
                "pendingShare":{"code":"ABC","count":2}}"""
            "syncPut" -> """{"ok":true}"""
            "favShareCreate" -> """{"ok":true,"code":"FAV123","count":3}"""
            "favShareGet" -> """{"ok":true,"names":{"live":["BBC One"],"movies":["Up"]}}"""
            // The licence stand-in refuses every call.
            "activate", "validate" -> """{"status":"invalid","reason":"invalid","message":"Unknown licence"}"""
            else -> """{"ok":false}"""
        })
    }

    /** Serves [media] with ranges; the first full request breaks off after a third of the body. */
    private fun serveMedia(ex: HttpExchange) {
        val range = ex.requestHeaders.getFirst("Range")
        ex.responseHeaders.add("ETag", "\"v1\"")
        // With no Range header, the full length of the media is declared up front.
        if (range == null) {
            ex.sendResponseHeaders(200, media.size.toLong())
            // Post-increment: the first call sees 0 and goes on to the broken reply, while every
            // later full request gets the whole body.
            if (mediaCalls++ > 0) return ex.responseBody.use { it.write(media) }
            // Failing the handler mid-body makes the server drop the connection.
            ex.responseBody.run { write(media, 0, 100_000); flush() }
            // Only 100 000 of the declared 300 000 bytes have been written, so the client sees the
            // body cut short.
            throw IllegalStateException("break")
        }
        ranges += range
        // Reads "bytes=S-E" and also the open form "bytes=S-". For "bytes=100000-", the start is
        // 100000 and the end falls back to 299999, so 200 000 bytes are sent with status 206.
        val start = range.removePrefix("bytes=").substringBefore('-').toInt()
        val end = range.substringAfter('-').toIntOrNull() ?: (media.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${media.size}")
        ex.sendResponseHeaders(206, (end - start + 1).toLong())
        ex.responseBody.use { it.write(media, start, end - start + 1) }
    }

    @Test
    fun stateIsSavedSealedAndLegacyPlainFilesStillLoad() {
        val dir = File(home, ".galraren")
        val store = PersistenceStore(dir)
        val state = PersistedState(favoriteChannelIds = setOf(4, 5), licenseKey = "KEY-1", lastBroadcastId = 77L)
        store.save(state)
        val onDisk = File(dir, "galraren-state.json").readText()
        // The saved file must carry the ENC1: prefix and must not contain the licence key as plain
        // text.
        assertTrue(onDisk.startsWith("ENC1:") && "KEY-1" !in onDisk)
        // A new store on the same folder reads back an equal state, so sealing round-trips.
        assertEquals(state, PersistenceStore(dir).load())

        // Before the current file exists, the legacy plain file is read unless another app wrote it.
        val legacyDir = File(home, "legacy").apply { mkdirs() }
        // An unknown key does not stop the legacy file from loading.
        File(legacyDir, "state.json").writeText("""{"themeId":"Graphite","unknownKey":1}""")
        assertEquals("Graphite", PersistenceStore(legacyDir).load().themeId)
        // A legacy file with a themeIndex field counts as written by another app, so `load` falls
        // back to the default state.
        File(legacyDir, "state.json").writeText("""{"themeId":"Graphite","themeIndex":2}""")
        assertEquals(PersistedState(), PersistenceStore(legacyDir).load())
    }

    @Test
    fun deviceRegistersAndClaimsItsUploadCode() = runBlocking {
        assertTrue(registerDevice("dev-1", "ABCD2345"))
        assertTrue("\"uploadCode\":\"ABCD2345\"" in bodies.getValue("deviceRegister"))
        // The key is sent without its surrounding spaces, as the body check below shows.
        assertEquals("K7M2QX9P", claimUploadCode("dev-1", " LK-9 "))
        assertTrue("\"key\":\"LK-9\"" in bodies.getValue("uploadCodeClaim"))
        // An empty device id gives false.
        assertFalse(registerDevice("", "ABCD2345"))
    }

    @Test
    fun devicePlaylistsAreListedAndOpened() = runBlocking {
        // The unknown `extra` field in the answer is ignored.
        assertEquals(listOf(DevicePlaylist(id = "p1", name = "Home", locked = true)), fetchDevicePlaylists("dev-1", "CODE"))
        val opened = openDevicePlaylist("dev-1", "p1", "1234", "CODE")
        assertTrue(opened.ok && opened.reached)
        assertEquals(listOf("http://h/get.php", "http://h/e.xml"), listOf(opened.url, opened.epgUrl))
        assertEquals(listOf("9"), opened.hiddenLiveCategories)
        assertTrue("\"pin\":\"1234\"" in bodies.getValue("playlistOpen"))

        // A rate-limited answer opens nothing, but the server was reached.
        val limited = openDevicePlaylist("dev-1", "busy", null, "CODE")
        // Even though the server sent a URL, a rate-limited open yields an empty URL and `ok`
        // false. The message is kept, and `reached` stays false.
        assertEquals(PlaylistOpenResult(false, "", "", false, "Slow down"), limited)
        // With no answer at all, the server counts as not reached.
        assertFalse(decodePlaylistOpen(null).reached)
    }

    @Test
    fun syncPullMergesFavouritesAndProgressAndPushSendsThem() = runBlocking {
        val pull = syncGet("dev-1", "xtream:amy", "CODE")
        assertTrue(pull.reached)
        assertEquals("ABC", pull.pendingShare?.code)
        val data = assertNotNull(pull.data)
        // Channel 3 was removed remotely after its local change; 4 stays, 1 and 2 arrive.
        val favs = mergeRemoteFavorites(setOf(3, 4), mapOf(3 to 1000L), data.favChannels, data.updatedAt, data.removedChannels)
        assertEquals(setOf(1, 2, 4), favs.favorites)
        assertEquals(5000L, favs.changedAt[3])
        val local = listOf(
            WatchProgress("http://h/movie/u/p/7.mp4", "Seven", "", positionMs = 100, durationMs = 1000, at = 3000),
            WatchProgress("http://h/movie/u/p/8.mp4", "Eight", "", positionMs = 10, durationMs = 1000, at = 4000),
        )
        // Entry 7 remote at 4000 beats local at 3000, so position 900 wins. Entry 8 was removed
        // remotely at 4500, after its local time of 4000, so it disappears.
        val progress = mergeRemoteProgress(local, emptyMap(), data.progress, data.removedProgress, now = 6000)
        assertEquals(listOf("http://h/movie/u/p/7.mp4" to 900L), progress.list.map { it.url to it.positionMs })

        // `favTombstones` turns the change time of each channel that is no longer a favourite into
        // a removal pair, here 3 at 5000.
        val sent = SyncData(favChannels = favs.favorites.toList(), removedChannels = favTombstones(favs.changedAt, favs.favorites))
        assertTrue(syncPut("dev-1", "xtream:amy", sent, "CODE", ackPendingShare = "ABC"))
        val put = bodies.getValue("syncPut")
        assertTrue("\"ackPendingShare\":\"ABC\"" in put && "\"removedChannels\":[[3,5000]]" in put && "\"sv\":2" in put)
    }

    @Test
    fun favouritesAreSharedAndFetchedByCode() = runBlocking {
        // The quotes inside a name must come out escaped in the JSON body, as the next check
        // shows.
        val created = favShareCreate("dev-1", "CODE", FavShareNames(listOf("BBC \"One\""), listOf("Up"), emptyList()))
        assertEquals(FavShareCreated(true, "FAV123", 3), created)
        assertTrue("\"live\":[\"BBC \\\"One\\\"\"]" in bodies.getValue("favShareCreate"))
        val fetched = favShareGet("FAV123")
        assertEquals(FavShareNames(listOf("BBC One"), listOf("Up"), emptyList()), fetched.names)
        // The match ignores case and the extra text around the name: "BBC One" finds the entry
        // carrying a prefix and an HD suffix, and skips CNN.
        val match = matchFavoriteNames(fetched.names!!.live, listOf("AR | BBC ONE HD", "CNN"), { it })
        assertEquals(listOf("AR | BBC ONE HD"), match.matched)
    }

    @Test
    fun licenceRefusalIsReadAndStaysRefused() = runBlocking {
        val answer = assertNotNull(callLicense("validate", "dev-1", "LK-9", "a@b.c"))
        assertEquals(listOf("invalid", "invalid", "Unknown licence"), listOf(answer.status, answer.reason, answer.message))
        assertFalse(answer.isUsable())
        assertTrue("\"key\":\"LK-9\"" in bodies.getValue("validate") && "\"email\":\"a@b.c\"" in bodies.getValue("validate"))

        // A refused key followed by a refused trial call leaves no usable answer, and the key is
        // not kept.
        val outcome = settleLicenseCheck(
            hadKey = true,
            check = { callLicense("validate", "dev-1", "LK-9", null) },
            trialCheck = { callLicense("activate", "dev-1", null, null) },
        )
        assertFalse(outcome.answer!!.isUsable())
        assertFalse(outcome.keepKey)
        // The trial activation is sent with no key field.
        assertFalse("\"key\"" in bodies.getValue("activate"))
    }

    @Test
    fun noticeIsPushedAndShownUnlessKidsLockHidesIt() {
        val update = AppNotice("update_2.0", "update", "Update", "Version 2.0 is out", bodyKey = "notif_update_body",
            bodyArg = "2.0", route = NOTICE_ROUTE_DOWNLOAD, key = 10)
        val notices = pushNotice(pushNotice(emptyList(), adminNotice(5, "Hi", "Maintenance", 1)), update)
        // The notice pushed last comes first.
        assertEquals(listOf("update_2.0", "admin_5"), notices.visibleNotices(kidsLocked = false).map { it.id })
        // With the kids lock on, the update notice is hidden and the admin notice stays.
        assertEquals(listOf("admin_5"), visibleNotices(notices, kidsLocked = true).map { it.id })
        // When the looked-up text is a template, {0} is filled with `bodyArg`, giving "Version 2.0
        // ready".
        assertEquals("Version 2.0 ready", resolvedNoticeText(update.bodyKey, "Version {0} ready", update.body, update.bodyArg))
        // When the lookup returns the key itself, the notice's own body is used.
        assertEquals(update.body, resolvedNoticeText(update.bodyKey, "notif_update_body", update.body, update.bodyArg))
        // Pushing a notice whose id is already there keeps a single entry.
        assertEquals(1, pushNotice(notices, update.copy(read = true)).count { it.id == "update_2.0" })
        // Versions compare part by part as numbers, so 35 is greater than 4, and a trailing .0
        // changes nothing.
        assertTrue(compareVersions("1.0.35", "1.0.4") > 0 && compareVersions("2.0", "2.0.0") == 0)
    }

    @Test
    fun reminderAlarmFiresItsNotificationAndACancelledOneDoesNot() {
        val shown = Collections.synchronizedList(mutableListOf<String>())
        val fired = CountDownLatch(1)
        // Shown titles are captured here instead of reaching the desktop; `send` is reset to null
        // in the finally block.
        DesktopNotifier.send = { title, _ -> shown += title; fired.countDown() }
        try {
            val now = System.currentTimeMillis() / 1000
            // Alarm 2 is scheduled and then cancelled, both before it would fire a second later.
            scheduleReminderAlarm(2, now + 1, "Cancelled show", "", "live:2")
            scheduleReminderAlarm(1, now + 1, "News at Ten", "22:00 · BBC", "live:1")
            cancelReminderAlarm(2)
            assertTrue(fired.await(5, TimeUnit.SECONDS))
            // An extra wait gives a cancelled alarm time to show up if it still fired.
            Thread.sleep(300)
            assertEquals(listOf("News at Ten"), shown.toList())
        } finally {
            DesktopNotifier.send = null
        }
    }

    @Test
    fun downloadIsWrittenEncryptedResumedAfterABreakAndReadBack() = runBlocking {
        val url = "http://127.0.0.1:$port/media/movie/u/p/7.mp4"
        val target = resolveDownloadTarget(url, "Seven.mp4", null)
        val path = downloadWithRetries(url, target, longArrayOf(10L)) { _, _ -> }
        // The first full request broke after 100 000 bytes. The client then sent a one-byte probe
        // and resumed from offset 100000.
        assertEquals(listOf("bytes=0-0", "bytes=100000-"), ranges.toList())
        val sealed = File(path).readBytes()
        // The sealed file has the same length as the media, yet its bytes differ from it.
        assertEquals(media.size, sealed.size)
        assertFalse(sealed.contentEquals(media))
        assertTrue(downloadFileExists(path, media.size.toLong()))
        // The content key is unwrapped from its side file; decrypting from offset 0 must give back
        // every original byte.
        val key = DownloadCrypto.unwrap(File("$path.k"))
        assertContentEquals(media, DownloadCrypto.decryptCipherAt(key.contentKey, key.ctrIv, 0).doFinal(sealed))
        // No .p file remains once the download is finished.
        assertNull(File("$path.p").takeIf { it.exists() })
    }
}
