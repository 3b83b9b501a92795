package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.BACKEND_URL_SETTING
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.downloadPathForId
import com.example.iptv.formatLocalDayTime
import com.example.iptv.player.VlcjPlayer
import com.example.iptv.state.AppState
import com.example.iptv.state.LoginState
import com.example.iptv.state.Screen
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Downloads, Following and Reminders on an AppState signed in to an Xtream panel served by a local
 *  server (which also stands in for the app's backend, whose licence server refuses every key). */
@OptIn(ExperimentalTestApi::class)
class DownloadsFollowingRemindersTest {
    private val home: File = Files.createTempDirectory("iptv-dl").toFile()
    private val realHome = System.getProperty("user.home")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val quizAt = currentUnixSeconds() / 60 * 60 + 7200
    private var episodes = 1
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> route(ex) }
        start()
    }
    private val port = server.address.port

    init {
        System.setProperty("user.home", home.path)
        System.setProperty(BACKEND_URL_SETTING, "http://127.0.0.1:$port")
    }

    @AfterTest
    fun stop() {
        scope.cancel()
        server.stop(0)
        System.clearProperty(BACKEND_URL_SETTING)
        System.setProperty("user.home", realHome)
        home.deleteRecursively()
    }

    // A 3 s, 25 fps, 32x32 YUV4MPEG2 video of one grey picture: the movie's media.
    private val video: ByteArray = ByteArrayOutputStream().apply {
        write("YUV4MPEG2 W32 H32 F25:1 Ip A1:1 C420jpeg\n".toByteArray())
        repeat(75) { write("FRAME\n".toByteArray()); write(ByteArray(32 * 32) { 200.toByte() } + ByteArray(512) { 128.toByte() }) }
    }.toByteArray()

    private fun reply(ex: HttpExchange, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", "text/html")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun xmltvTime(at: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(at))

    private fun route(ex: HttpExchange) {
        val q = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val path = ex.requestURI.path
        if (path.startsWith("/movie/")) return reply(ex, video)
        reply(ex, when (path) {
            "/player_api.php" -> when (q["action"]) {
                null -> """{"user_info":{"username":"amy","auth":1,"status":"Active","exp_date":"1900000000"},"server_info":{}}"""
                "get_live_streams" -> """[{"num":1,"name":"News One","stream_id":"11","category_id":"1","epg_channel_id":"news.one"}]"""
                "get_vod_streams" -> """[{"name":"Big Film","stream_id":21,"container_extension":"y4m","category_id":"5"}]"""
                "get_vod_info" -> """{"info":{"plot":"A long plot."},"movie_data":{"stream_id":21}}"""
                "get_series" -> """[{"series_id":"31","name":"The Show","category_id":"7"}]"""
                "get_series_info" -> """{"info":{"name":"The Show"},"episodes":{"1":[""" +
                    (1..episodes).joinToString(",") { """{"id":"${100 + it}","episode_num":$it,"title":"Part $it","container_extension":"mp4"}""" } + "]}}"
                else -> "[]"
            }
            "/xmltv.php" -> """<tv><programme start="${xmltvTime(quizAt)}" stop="${xmltvTime(quizAt + 1800)}" channel="news.one"><title>Evening Quiz</title></programme>
                <programme start="${xmltvTime(quizAt)}" stop="${xmltvTime(quizAt + 1800)}" channel="news.one"><title>Weather</title></programme></tv>"""
            else -> {
                val body = ex.requestBody.readBytes().decodeToString()
                if ("\"activate\"" in body || "\"validate\"" in body) """{"status":"invalid","reason":"invalid","message":"Key not valid"}""" else """{"ok":false}"""
            }
        }.toByteArray())
    }

    private fun signedIn(): AppState = AppState(scope).also { s ->
        s.login("127.0.0.1", port, "amy", "pw", "Home", false, true)
        val end = System.currentTimeMillis() + 30_000
        while (s.loginState !is LoginState.Success) {
            check(System.currentTimeMillis() < end) { "sign-in: ${s.loginState}" }
            Thread.sleep(20)
        }
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private val full = Modifier.fillMaxSize()

    @Test
    fun movieDownloadedFromItsDetailIsListedPlaysAndIsDeleted() = runComposeUiTest {
        val s = signedIn()
        val movie = runBlocking { s.repository!!.movies(null) }.single()
        s.screen = Screen.MovieDetail(movie, Screen.Movies)
        setContent {
            when (val target = s.screen) {
                is Screen.MovieDetail -> MovieDetailScreen(s, target, full)
                Screen.Downloads -> DownloadsScreen(s, full)
                else -> {}
            }
        }
        waitFor("Download")
        onNodeWithText("Download").performClick()
        waitUntil(timeoutMillis = 30_000) { s.offlineDownloads.isNotEmpty() }
        s.openRoute("downloads")
        waitFor("Big Film")
        onNodeWithText("Play offline").performClick()
        val player = s.screen as Screen.Player
        VlcjPlayer().apply { initialize() }.let { vlc ->
            try {
                vlc.openUrl(player.streamUrl, autoplay = true)
                waitUntil(timeoutMillis = 30_000) { vlc.state.value.isPlaying && vlc.frame.value != null }
                assertEquals(null, vlc.state.value.error)
            } finally {
                vlc.release()
            }
        }
        s.screen = Screen.Downloads
        onNodeWithText("Delete").performClick()
        onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitForIdle()
        assertTrue(s.offlineDownloads.isEmpty())
        assertFalse(File(downloadPathForId(player.streamUrl.removePrefix("streameowdl://"))).exists())
    }

    @Test
    fun followedSeriesGainsAnEpisodeAndItsAlertOpensIt() = runComposeUiTest {
        val s = signedIn()
        val token = FollowTokens.series(31)
        s.toggleFollow(token, "The Show")
        waitUntil(timeoutMillis = 30_000) { s.followSnapshots.keys.any { it.endsWith("|$token") } }
        episodes = 2
        s.refreshAll()
        setContent { FollowingScreen(s, full) }
        // The cached list answers first and is brought up to date behind it, so a later check sees it.
        val end = System.currentTimeMillis() + 30_000
        while (s.activeFollowInbox.isEmpty()) {
            check(System.currentTimeMillis() < end) { "no follow alert" }
            onNodeWithText("Check now").performClick()
            Thread.sleep(200)
        }
        waitFor("+1 New episodes")
        onNodeWithText("S1 E2 · Part 2").assertExists()
        onNodeWithText("+1 New episodes").performClick()
        assertEquals(Screen.SeriesDetail(31, "The Show", null, Screen.SeriesBrowse()), s.screen)
        assertTrue(s.activeFollowInbox.isEmpty())
    }

    @Test
    fun keywordReminderIsScheduledFromTheGuideAndListed() = runComposeUiTest {
        val s = signedIn()
        assertTrue(s.remindersSupported)
        setContent { RemindersScreen(s, full) }
        onNode(hasSetTextAction()).performTextInput("quiz")
        onNodeWithText("Add").performClick()
        waitFor("Evening Quiz")
        onNodeWithText("News One · ${formatLocalDayTime(quizAt)}").assertExists()
        assertEquals(listOf("Evening Quiz"), s.scheduledReminders.map { it.programTitle })
    }
}
