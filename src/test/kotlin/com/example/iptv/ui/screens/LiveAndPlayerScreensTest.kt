package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.data.BACKEND_URL_SETTING
import com.example.iptv.player.FloatingPlayback
import com.example.iptv.player.rememberPlayer
import com.example.iptv.state.AppState
import com.example.iptv.state.LoginState
import com.example.iptv.state.Screen
import com.example.iptv.state.popScreen
import com.example.iptv.theme.NasaTheme
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Live TV, the player, the guide and multi-view, on an Xtream panel and its streams served here. */
@OptIn(ExperimentalTestApi::class)
class LiveAndPlayerScreensTest {
    private val home: File = Files.createTempDirectory("iptv-live").toFile()
    private val realHome = System.getProperty("user.home")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val now = System.currentTimeMillis() / 1000
    private val clip = y4m(fps = 25, frames = 250)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val q = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val path = ex.requestURI.path
            val bytes = when {
                path.startsWith("/live/") || path.startsWith("/timeshift/") -> clip
                path == "/player_api.php" -> when (q["action"]) {
                    null -> """{"user_info":{"username":"amy","auth":1,"status":"Active","exp_date":"1900000000"},"server_info":{}}"""
                    "get_live_categories" -> """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Kids"}]"""
                    "get_live_streams" -> """[{"num":1,"name":"News One","stream_id":"11","category_id":"1"},
                        {"num":2,"name":"Cartoons","stream_id":"12","category_id":"2"},
                        {"num":12,"name":"Sports","stream_id":"13","category_id":"1"}]"""
                    "get_simple_data_table" -> """{"epg_listings":[
                        {"id":"1","title":"TW9ybmluZyBOZXdz","start_timestamp":"${now - 7200}","stop_timestamp":"${now - 3600}","has_archive":1},
                        {"id":"2","title":"TGl2ZSBOb3c=","start_timestamp":"${now - 600}","stop_timestamp":"${now + 600}","has_archive":1}]}"""
                    else -> "[]"
                }.toByteArray()
                // The app's own backend: the licence server refuses, everything else says no.
                else -> """{"status":"invalid","ok":false}""".toByteArray()
            }
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Each player holds its stream's connection, so every request gets its own thread.
        executor = Executors.newCachedThreadPool()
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

    // A light grey 32x32 YUV4MPEG2 video.
    private fun y4m(fps: Int, frames: Int): ByteArray {
        val frame = ByteArray(32 * 32) { 200.toByte() } + ByteArray(2 * 16 * 16) { 128.toByte() }
        val out = ByteArrayOutputStream()
        out.write("YUV4MPEG2 W32 H32 F$fps:1 Ip A1:1 C420jpeg\n".toByteArray())
        repeat(frames) { out.write("FRAME\n".toByteArray()); out.write(frame) }
        return out.toByteArray()
    }

    private fun signedIn(): AppState = AppState(scope).also { s ->
        s.login("127.0.0.1", port, "amy", "pw", "Home", false, true)
        val end = System.currentTimeMillis() + 30_000
        // The sign-in reports success, then shows Home.
        while (s.screen != Screen.Home && s.loginState !is LoginState.Error) {
            check(System.currentTimeMillis() < end) { "timed out signing in" }
            Thread.sleep(20)
        }
        check(s.loginState is LoginState.Success) { s.loginState.toString() }
    }

    /** What the root does for these screens: one shared engine opened on the player screen's URL. */
    @Composable
    private fun Root(state: AppState) = NasaTheme {
        val engine = rememberPlayer()
        FloatingPlayback.engine = engine
        val url = (state.screen as? Screen.Player)?.streamUrl
        LaunchedEffect(url) { if (url != null) engine.reopen(url) else engine.pause() }
        val m = Modifier.fillMaxSize()
        when (val s = state.screen) {
            Screen.LiveTv -> LiveTvScreen(state, m)
            Screen.Guide -> GuideScreen(state, m)
            Screen.MultiView -> MultiViewScreen(state, m)
            is Screen.Player -> PlayerScreen(state, s, m)
            else -> Text(s.toString())
        }
    }

    private fun ComposeUiTest.playing() =
        waitUntil(timeoutMillis = 30_000) { FloatingPlayback.engine?.state?.value?.isPlaying == true }

    private fun ComposeUiTest.playerOnLive(state: AppState, num: Int) {
        state.screen = Screen.LiveTv
        setContent { Root(state) }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Sports").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(listOf("News One", "Cartoons", "Sports")[num]).performClick()
        playing()
    }

    @Test
    fun channelOpenedFromLiveTvPlaysAndBackReturns() = runComposeUiTest {
        val state = signedIn()
        playerOnLive(state, 0)
        val p = state.screen as Screen.Player
        assertTrue(p.isLive && p.streamUrl.endsWith("/live/amy/pw/11.m3u8"), p.toString())
        assertEquals(Screen.LiveTv, p.returnTo)
        onNodeWithContentDescription("Back").performClick()
        assertEquals(Screen.LiveTv, state.screen)
    }

    @Test
    fun nextGoesToTheNextChannelOfThePlaylist() = runComposeUiTest {
        val state = signedIn()
        playerOnLive(state, 0)
        onNodeWithContentDescription("Next").performClick()
        val p = state.screen as Screen.Player
        assertEquals("Cartoons" to 1, p.title to p.playlistIndex)
        assertEquals(12, state.lastLiveStreamId)
        playing()
    }

    @Test
    fun typedChannelNumberOpensThatChannel() = runComposeUiTest {
        val state = signedIn()
        playerOnLive(state, 0)
        onRoot().performKeyInput { pressKey(Key.One); pressKey(Key.Two) }
        waitForIdle()
        assertEquals("Sports", (state.screen as Screen.Player).title)
    }

    @Test
    fun guideListsProgrammesAndOpensACatchUp() = runComposeUiTest {
        val state = signedIn()
        state.screen = Screen.Guide
        setContent { Root(state) }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Morning News").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Live Now").assertExists()
        // Only the finished programme offers catch-up.
        onNodeWithText("Catch up").performClick()
        val p = state.screen as Screen.Player
        assertTrue(p.streamUrl.startsWith("http://127.0.0.1:$port/timeshift/amy/pw/60/") && p.streamUrl.endsWith("/11.ts"), p.streamUrl)
        assertEquals(Screen.Guide to "News One", p.returnTo to p.subtitle)
        playing()
    }

    @Test
    fun multiViewPlaysTwoChannelsWithTheSoundOnTheChosenSlot() = runComposeUiTest {
        val state = signedIn()
        state.screen = Screen.MultiView
        setContent { Root(state) }
        for (name in listOf("News One", "Cartoons")) {
            onAllNodesWithContentDescription("Add channel")[0].performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(name).performClick()
        }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Video").fetchSemanticsNodes().size == 2 }
        onNodeWithText("Cartoons").performClick()
        waitForIdle()
        assertEquals(1, state.multiViewAudioSlot)
        assertEquals(1, onAllNodesWithContentDescription("Sound on").fetchSemanticsNodes().size)
        assertEquals(1, onAllNodesWithContentDescription("Muted").fetchSemanticsNodes().size)
        state.popScreen()
        assertEquals(Screen.LiveTv, state.screen)
    }

    @Test
    fun watchProgressIsSavedWhenLeavingAMovie() = runComposeUiTest {
        val state = signedIn()
        // A 40 s film, started at its saved position of 20 s.
        val film = File(home, "film.y4m").apply { writeBytes(y4m(fps = 2, frames = 80)) }.path
        state.screen = Screen.Player(film, "Film", returnTo = Screen.Movies, startPositionMs = 20_000)
        setContent { Root(state) }
        waitUntil(timeoutMillis = 30_000) { (FloatingPlayback.engine?.state?.value?.positionMs ?: 0) >= 20_000 }
        onNodeWithContentDescription("Back").performClick()
        waitForIdle()
        assertEquals(Screen.Movies, state.screen)
        val saved = state.continueWatching.first()
        assertEquals(film to "Film", saved.url to saved.title)
        assertTrue(saved.positionMs >= 20_000, "saved at ${saved.positionMs}")
    }
}
