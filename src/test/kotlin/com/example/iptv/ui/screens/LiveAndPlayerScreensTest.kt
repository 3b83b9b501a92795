/*
 * Drives the live TV, guide, multi-view and player screens through a local server that answers as
 * an Xtream panel. Every live or catch-up stream gets one generated clip, and login and catalogue
 * actions get fixed JSON. Root publishes a single player engine through FloatingPlayback and opens
 * on it whatever URL the player screen or mini player holds. The wait helpers read playback
 * progress from that shared engine and poll it for up to 30 s, because playback and loading run
 * off the test thread. Tests that play local films write short y4m clips into the temporary home
 * and move between screens by setting state.screen directly.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.PANEL_LOGIN
import com.example.iptv.TestPanel
import com.example.iptv.params
import com.example.iptv.player.FloatingPlayback
import com.example.iptv.player.rememberPlayer
import com.example.iptv.reply
import com.example.iptv.state.AppState
import com.example.iptv.state.PlaylistEntry
import com.example.iptv.state.Screen
import com.example.iptv.state.popScreen
import com.example.iptv.theme.NasaTheme
import com.example.iptv.ui.components.MiniPlayerOverlay
import com.example.iptv.y4m
import com.sun.net.httpserver.HttpExchange
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Live TV, the player, the guide and multi-view, on an Xtream panel and its streams served here. */
@OptIn(ExperimentalTestApi::class)
class LiveAndPlayerScreensTest : TestPanel("iptv-live", threaded = true) {
    /**
     * Unix seconds taken once, so the guide's two listings sit around the test's own clock. The
     * first runs from two hours ago to one hour ago and is finished; the second runs from ten
     * minutes ago to ten minutes ahead.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * The clip served for every live and catch-up stream: 250 frames at 25 fps, which is 10 s of
     * video.
     */
    private val clip = y4m(fps = 25, frames = 250)

    /**
     * Requests are matched by path. Redirects come first, then streams, then player_api.php
     * actions. Any other path gets an invalid, not-ok JSON reply.
     */
    override fun route(ex: HttpExchange) {
        val q = ex.params()
        val path = ex.requestURI.path
        // As the provider stand-in does: the clip is no HLS playlist, so a live .m3u8 goes on to its .ts.
        if (path.endsWith(".m3u8")) {
            // Only the extension is swapped, so a path ending in 11.m3u8 is sent on to the same
            // path ending in 11.ts, which the next branch serves as the clip.
            ex.responseHeaders.add("Location", path.removeSuffix(".m3u8") + ".ts")
            // A length of -1 sends the headers with no body; the exchange is closed at once, so
            // the client only follows the Location header.
            ex.sendResponseHeaders(302, -1)
            return ex.close()
        }
        ex.reply(when {
            // Matching by prefix means any stream id, and any catch-up start or duration, returns
            // the same clip.
            path.startsWith("/live/") || path.startsWith("/timeshift/") -> clip
            // With no action parameter the request is the login and gets PANEL_LOGIN; an unknown
            // action gets an empty JSON array.
            path == "/player_api.php" -> when (q["action"]) {
                null -> PANEL_LOGIN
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
        })
    }

    /** What the root does for these screens: one shared engine opened on the player screen's URL,
     *  else on the mini player's, which shows over the other screens. */
    @Composable
    private fun Root(state: AppState) = NasaTheme {
        // Keeps one engine across recompositions. Assigning it to FloatingPlayback lets the wait
        // helpers below read its state from outside the composition.
        val engine = rememberPlayer()
        FloatingPlayback.engine = engine
        // The player screen's URL wins; the mini player's URL is used only when no player screen
        // is showing, and the value is null when neither exists.
        val url = (state.screen as? Screen.Player)?.streamUrl ?: state.miniPlayer?.url
        // Keyed on the URL, so the effect runs again only when the URL changes. Leaving a
        // full-screen title for the mini player changes the URL back, and the engine reopens that
        // URL on the shared engine.
        LaunchedEffect(url) { if (url != null) engine.reopen(url) else engine.pause() }
        val m = Modifier.fillMaxSize()
        Box(m) {
            // Screens without a case here fall to a plain Text of the screen's toString, so
            // navigating to Movies shows a label instead of failing.
            when (val s = state.screen) {
                Screen.LiveTv -> LiveTvScreen(state, m)
                Screen.Guide -> GuideScreen(state, m)
                Screen.MultiView -> MultiViewScreen(state, m)
                is Screen.Player -> PlayerScreen(state, s, m)
                else -> Text(s.toString())
            }
            // The overlay is drawn only while no player screen is showing, so one engine never
            // feeds two views at once.
            state.miniPlayer?.let { if (state.screen !is Screen.Player) MiniPlayerOverlay(state, it, engine) }
        }
    }

    /**
     * A missing engine or state counts as not playing, so this wait also covers the time before
     * Root has composed.
     */
    private fun ComposeUiTest.playing() =
        waitUntil(timeoutMillis = 30_000) { FloatingPlayback.engine?.state?.value?.isPlaying == true }

    /** Waits for the position to reach [ms]; a short [within] tells a seek from playing on to it. */
    private fun ComposeUiTest.reached(ms: Long, within: Long = 30_000) =
        waitUntil(timeoutMillis = within) { (FloatingPlayback.engine?.state?.value?.positionMs ?: 0) >= ms }

    /**
     * Polls the semantics tree instead of asserting once, because the text only appears after the
     * panel has replied.
     */
    private fun ComposeUiTest.shown(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A 40 s clip in the temporary home. */
    private fun film(name: String) = File(home, "$name.y4m").apply { writeBytes(y4m(fps = 2, frames = 80)) }.path

    /**
     * Opens Live TV and waits for Sports, the last channel, as a sign the list has loaded. It then
     * clicks a channel and waits for playback to start.
     */
    private fun ComposeUiTest.playerOnLive(state: AppState, num: Int) {
        state.screen = Screen.LiveTv
        setContent { Root(state) }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Sports").fetchSemanticsNodes().isNotEmpty() }
        // num indexes this fixed list: 0 is News One, 1 is Cartoons and 2 is Sports. It is not the
        // panel's channel number.
        onNodeWithText(listOf("News One", "Cartoons", "Sports")[num]).performClick()
        playing()
    }

    @Test
    fun channelOpenedFromLiveTvPlaysAndBackReturns() = runComposeUiTest {
        val state = signedIn()
        playerOnLive(state, 0)
        val p = state.screen as Screen.Player
        // The player gets the live .m3u8 URL for stream 11 under the panel user amy and password
        // pw; the route redirects that URL to the .ts clip.
        assertTrue(p.isLive && p.streamUrl.endsWith("/live/amy/pw/11.m3u8"), p.toString())
        assertEquals(Screen.LiveTv, p.returnTo)
        // Back returns to the screen kept in returnTo.
        onNodeWithContentDescription("Back").performClick()
        assertEquals(Screen.LiveTv, state.screen)
    }

    @Test
    fun nextGoesToTheNextChannelOfThePlaylist() = runComposeUiTest {
        val state = signedIn()
        playerOnLive(state, 0)
        // Next steps to index 1 of the playlist built from the Live TV list. That entry is
        // Cartoons, with stream id 12, and it is also stored as the last live stream.
        onNodeWithContentDescription("Next").performClick()
        val p = state.screen as Screen.Player
        assertEquals("Cartoons" to 1, p.title to p.playlistIndex)
        assertEquals(12, state.lastLiveStreamId)
        // Waiting for playback again shows that the new channel's URL really plays after the
        // switch.
        playing()
    }

    @Test
    fun typedChannelNumberOpensThatChannel() = runComposeUiTest {
        val state = signedIn()
        playerOnLive(state, 0)
        // Keys 1 then 2 dial 12. The panel gives num 12 to Sports, the third entry, so the channel
        // is found by its num and not by its position in the list.
        onRoot().performKeyInput { pressKey(Key.One); pressKey(Key.Two) }
        // Lets the key handling settle before the screen is read.
        waitForIdle()
        assertEquals("Sports", (state.screen as Screen.Player).title)
    }

    @Test
    fun guideListsProgrammesAndOpensACatchUp() = runComposeUiTest {
        val state = signedIn()
        state.screen = Screen.Guide
        setContent { Root(state) }
        // Waiting for the finished programme's title shows that the guide listing has loaded.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Morning News").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Live Now").assertExists()
        // Only the finished programme offers catch-up.
        onNodeWithText("Catch up").performClick()
        val p = state.screen as Screen.Player
        // The 60 matches the finished programme's length: 3600 s between start and stop is 60
        // minutes. The part between the 60 and /11.ts depends on the clock, so only the two ends
        // are checked.
        assertTrue(p.streamUrl.startsWith("http://127.0.0.1:$port/timeshift/amy/pw/60/") && p.streamUrl.endsWith("/11.ts"), p.streamUrl)
        // Catch-up returns to the guide and carries the channel name as its subtitle.
        assertEquals(Screen.Guide to "News One", p.returnTo to p.subtitle)
        playing()
    }

    @Test
    fun multiViewPlaysTwoChannelsWithTheSoundOnTheChosenSlot() = runComposeUiTest {
        val state = signedIn()
        state.screen = Screen.MultiView
        setContent { Root(state) }
        for (name in listOf("News One", "Cartoons")) {
            // Each round takes the first Add channel button and waits for the picker to list the
            // name before clicking it.
            onAllNodesWithContentDescription("Add channel")[0].performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(name).performClick()
        }
        // Two Video nodes show that both slots are playing.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Video").fetchSemanticsNodes().size == 2 }
        // Clicking Cartoons now selects the second slot and moves the sound there.
        onNodeWithText("Cartoons").performClick()
        waitForIdle()
        assertEquals(1, state.multiViewAudioSlot)
        // Exactly one slot has sound and the other is muted, so two streams never play sound at
        // the same time.
        assertEquals(1, onAllNodesWithContentDescription("Sound on").fetchSemanticsNodes().size)
        assertEquals(1, onAllNodesWithContentDescription("Muted").fetchSemanticsNodes().size)
        // Popping from multi-view lands on Live TV, even though multi-view was set directly with
        // nothing before it.
        state.popScreen()
        assertEquals(Screen.LiveTv, state.screen)
    }

    @Test
    fun watchProgressIsSavedWhenLeavingAMovie() = runComposeUiTest {
        val state = signedIn()
        // A 40 s film, started at its saved position of 20 s.
        val film = film("film")
        // startPositionMs asks the player to begin 20 s into the 40 s film.
        state.screen = Screen.Player(film, "Film", returnTo = Screen.Movies, startPositionMs = 20_000)
        setContent { Root(state) }
        reached(20_000)
        onNodeWithContentDescription("Back").performClick()
        waitForIdle()
        assertEquals(Screen.Movies, state.screen)
        // first() takes the newest entry, which is the only title played in this fresh home.
        val saved = state.continueWatching.first()
        assertEquals(film to "Film", saved.url to saved.title)
        // Playback only moves forward from 20 s, so the saved position can be no less than that.
        assertTrue(saved.positionMs >= 20_000, "saved at ${saved.positionMs}")
    }

    @Test
    fun miniPlayerGoesOnWhereItWasLeftAfterAnotherTitle() = runComposeUiTest {
        // A fresh AppState with no sign-in is enough, because the films are local files.
        val state = AppState(scope)
        state.screen = Screen.Player(film("film"), "Film", returnTo = Screen.Movies, startPositionMs = 16_000)
        setContent { Root(state) }
        reached(16_000)
        // The mini player button hands playback to the overlay and returns to Movies, the player's
        // returnTo.
        onNodeWithContentDescription("Mini player").performClick()
        assertEquals(Screen.Movies, state.screen)
        // The film keeps playing in the mini player until it passes 22 s.
        reached(22_000)
        // Another title (20 s) full screen, then back: the mini player's film goes on from about
        // 22 s, not from the 16 s it was made with.
        val other = File(home, "other.y4m").apply { writeBytes(y4m(fps = 2, frames = 40)) }.path
        state.screen = Screen.Player(other, "Other", returnTo = Screen.Movies)
        // A duration of 20 000 ms (40 frames at 2 fps) shows that the shared engine has switched
        // to the other file.
        waitUntil(timeoutMillis = 30_000) { FloatingPlayback.engine?.state?.value?.durationMs == 20_000L }
        // Popping back to Movies brings back the mini player's URL, and the effect in Root reopens
        // it.
        state.popScreen()
        // The 5 s limit separates a seek to where the film was left from playing it again from its
        // 16 s start.
        reached(22_000, within = 5_000)
    }

    @Test
    fun skipIntroJumpsAheadAndTheNextEpisodeSkipsToTheSamePoint() = runComposeUiTest {
        val state = AppState(scope)
        // A 10 s skip applies to every series that has no remembered skip point yet.
        state.updateIntroSkipSeconds(10)
        val episodes = (1..2).map { PlaylistEntry(film("ep$it"), "Show", "Episode $it") }
        // seriesId 7 is the key under which the skip point is remembered, so both episodes share
        // it.
        state.screen = Screen.Player(episodes[0].streamUrl, "Show", "Episode 1", Screen.SeriesBrowse(), playlist = episodes, playlistIndex = 0, seriesId = 7)
        setContent { Root(state) }
        reached(3_000)
        onNodeWithText("Skip intro").performClick()
        // The skip is taken at 3 s or later and goes 10 s ahead, so it lands at 13 s or later.
        // That landing point is stored for series 7.
        val landed = state.introSkipFor(7)!!
        assertTrue(landed >= 13_000, "landed at $landed")
        reached(landed, within = 5_000)
        onNodeWithContentDescription("Next").performClick()
        // The next episode's pill goes to the remembered point, not 10 s ahead of its start.
        shown("Skip intro")
        onNodeWithText("Skip intro").performClick()
        // The second skip goes to the stored point and leaves it unchanged.
        assertEquals(landed, state.introSkipFor(7))
        reached(landed, within = 5_000)
    }

    @Test
    fun jumpToTimeSeeksToATypedTimeAndRefusesABadOne() = runComposeUiTest {
        val state = AppState(scope)
        state.screen = Screen.Player(film("film"), "Film", returnTo = Screen.Movies)
        setContent { Root(state) }
        // Waits for the player controls, which show up only once the screen has opened the film.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Jump to time").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Jump to time").performClick()
        // Past the clip's 40 s, or not a time at all.
        for (bad in listOf("1:00", "half")) {
            // The jump dialog has the only text field on screen.
            onNode(hasSetTextAction()).performTextReplacement(bad)
            // The Jump button stays disabled for each bad entry.
            onNodeWithText("Jump").assertIsNotEnabled()
        }
        // 0:30 is 30 s, which is within the clip's 40 s.
        onNode(hasSetTextAction()).performTextReplacement("0:30")
        onNodeWithText("Jump").performClick()
        reached(30_000, within = 5_000)
    }
}
