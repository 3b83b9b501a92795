/*
 * `route` serves the panel actions, returns the clip bytes for any /movie/ path and serves an
 * XMLTV guide with two programmes at `quizAt` on channel news.one. The mutable `episodes` lets a
 * test grow the series between refreshes. Each test takes an AppState from `signedIn`, renders the
 * real screen for it and drives it by clicking visible text, waiting up to 30 seconds where work
 * runs in the background.
 */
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
import com.example.iptv.PANEL_LOGIN
import com.example.iptv.TestPanel
import com.example.iptv.body
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.downloadPathForId
import com.example.iptv.formatLocalDayTime
import com.example.iptv.params
import com.example.iptv.player.VlcjPlayer
import com.example.iptv.refused
import com.example.iptv.reply
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.y4m
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Downloads, Following and Reminders on an AppState signed in to an Xtream panel served by a local
 *  server (which also stands in for the app's backend, whose licence server refuses every key). */
@OptIn(ExperimentalTestApi::class)
class DownloadsFollowingRemindersTest : TestPanel("iptv-dl") {
    /**
     * Now is rounded down to the minute and moved two hours ahead. For example, 1_700_000_123
     * becomes 1_700_000_100 and then 1_700_007_300, a future start on a whole minute.
     */
    private val quizAt = currentUnixSeconds() / 60 * 60 + 7200
    /**
     * This is the number of season 1 episodes the panel lists. Raising it makes a new episode
     * appear on the next fetch.
     */
    private var episodes = 1
    // The movie's media.
    private val video = y4m()

    /**
     * Formats epoch seconds as an XMLTV time in UTC, with the "+0000" offset after the digits.
     */
    private fun xmltvTime(at: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(at))

    override fun route(ex: HttpExchange) {
        val q = ex.params()
        val path = ex.requestURI.path
        // Every movie id gets the same clip, so a download saves playable media.
        if (path.startsWith("/movie/")) return ex.reply(video)
        ex.reply(when (path) {
            "/player_api.php" -> when (q["action"]) {
                null -> PANEL_LOGIN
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
            else -> refused(ex.body())
        })
    }

    /**
     * The wait ends as soon as any node shows the text, however many there are.
     */
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private val full = Modifier.fillMaxSize()

    @Test
    fun movieDownloadedFromItsDetailIsListedPlaysAndIsDeleted() = runComposeUiTest {
        val s = signedIn()
        val movie = runBlocking { s.repository!!.movies(null) }.single()
        s.screen = Screen.MovieDetail(movie, Screen.Movies)
        setContent {
            // The content follows `s.screen`, so navigation done by AppState recomposes into the
            // next screen. Screens not listed render nothing.
            when (val target = s.screen) {
                is Screen.MovieDetail -> MovieDetailScreen(s, target, full)
                Screen.Downloads -> DownloadsScreen(s, full)
                else -> {}
            }
        }
        waitFor("Download")
        onNodeWithText("Download").performClick()
        // The download runs in the background, and the test waits for it to be recorded.
        waitUntil(timeoutMillis = 30_000) { s.offlineDownloads.isNotEmpty() }
        s.openRoute("downloads")
        waitFor("Big Film")
        onNodeWithText("Play offline").performClick()
        val player = s.screen as Screen.Player
        // No Player screen is rendered here, so a separate VlcjPlayer plays that URL to prove it
        // works.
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
        // The first Delete opens a confirmation, and this one is the dialog's button.
        onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitForIdle()
        assertTrue(s.offlineDownloads.isEmpty())
        // The stored file for the id must be gone from disk.
        assertFalse(File(downloadPathForId(player.streamUrl.removePrefix("streameowdl://"))).exists())
    }

    @Test
    fun followedSeriesGainsAnEpisodeAndItsAlertOpensIt() = runComposeUiTest {
        val s = signedIn()
        val token = FollowTokens.series(31)
        s.toggleFollow(token, "The Show")
        // A snapshot key ends with "|" and the token. Waiting for it makes the later episode count
        // as new.
        waitUntil(timeoutMillis = 30_000) { s.followSnapshots.keys.any { it.endsWith("|$token") } }
        episodes = 2
        s.refreshAll()
        setContent { FollowingScreen(s, full) }
        // The cached list answers first and is brought up to date behind it, so a later check sees it.
        val end = System.currentTimeMillis() + 30_000
        while (s.activeFollowInbox.isEmpty()) {
            check(System.currentTimeMillis() < end) { "no follow alert" }
            // Check now is pressed every 200 ms until an alert arrives or 30 seconds pass.
            onNodeWithText("Check now").performClick()
            Thread.sleep(200)
        }
        waitFor("+1 New episodes")
        onNodeWithText("S1 E2 · Part 2").assertExists()
        // Opening the alert shows the series and empties the inbox.
        onNodeWithText("+1 New episodes").performClick()
        assertEquals(Screen.SeriesDetail(31, "The Show", null, Screen.SeriesBrowse()), s.screen)
        assertTrue(s.activeFollowInbox.isEmpty())
    }

    @Test
    fun keywordReminderIsScheduledFromTheGuideAndListed() = runComposeUiTest {
        val s = signedIn()
        assertTrue(s.remindersSupported)
        setContent { RemindersScreen(s, full) }
        // The keyword "quiz" matches "Evening Quiz" despite the different case. "Weather" at the
        // same time is not scheduled.
        onNode(hasSetTextAction()).performTextInput("quiz")
        onNodeWithText("Add").performClick()
        waitFor("Evening Quiz")
        // The row shows the channel name and the start in local day and time.
        onNodeWithText("News One · ${formatLocalDayTime(quizAt)}").assertExists()
        assertEquals(listOf("Evening Quiz"), s.scheduledReminders.map { it.programTitle })
    }
}
