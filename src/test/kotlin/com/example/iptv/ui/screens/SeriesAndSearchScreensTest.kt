/*
 * Drives each screen through Compose UI tests against the local panel stub in route, which answers
 * Xtream player_api queries with fixed JSON. Each test signs in, renders one screen under show,
 * waits for its data with await, clicks through, then asserts on the resulting AppState fields.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.PANEL_LOGIN
import com.example.iptv.TestPanel
import com.example.iptv.data.FollowTokens
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.LocalLanguage
import com.example.iptv.reply
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaTheme
import com.sun.net.httpserver.HttpExchange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The series browse, series detail and search screens over a signed-in AppState (a real store in a
 *  temporary home, an Xtream panel and a refusing backend on one local server). */
@OptIn(ExperimentalTestApi::class)
class SeriesAndSearchScreensTest : TestPanel("iptv-screens13") {
    /**
     * Branch order matters: get_series_info and get_series_categories both contain get_series, so
     * they must be matched before the plain get_series case.
     */
    override fun route(ex: HttpExchange) {
        // A request without a query becomes empty, so it has no action and gets the login reply.
        val q = ex.requestURI.query.orEmpty()
        // Any path other than /player_api.php gets {"ok":false}.
        ex.reply(if (ex.requestURI.path != "/player_api.php") """{"ok":false}""" else when {
            "action" !in q -> PANEL_LOGIN
            "get_live_streams" in q -> """[{"num":1,"name":"قناة الأخبار","stream_id":"11"},{"num":2,"name":"Sport","stream_id":"12"}]"""
            "get_vod_streams" in q -> """[{"name":"فيلم الأخبار","stream_id":21,"container_extension":"mp4"}]"""
            "get_series_categories" in q -> """[{"category_id":"7","category_name":"Shows"},{"category_id":"8","category_name":"Other"}]"""
            "get_series_info" in q -> """{"info":{"name":"The Show","plot":"Two seasons"},"episodes":{
                "1":[{"id":"101","episode_num":1,"title":"Pilot","container_extension":"mp4","info":{}},
                     {"id":"102","episode_num":2,"title":"Second","container_extension":"mp4","info":{}}],
                "2":[{"id":"201","episode_num":1,"title":"Return","container_extension":"mp4","info":{}}]}}"""
            "get_series" in q -> listOf(
                """{"series_id":"31","name":"The Show","category_id":"7"}""",
                """{"series_id":"33","name":"أَخْبار المساء","category_id":"7"}""",
                """{"series_id":"32","name":"Other Show","category_id":"8"}""",
            ).filter { "category_id=" !in q || "\"${q.substringAfter("category_id=").substringBefore('&')}\"}" in it }
                .joinToString(",", "[", "]")
            else -> "[]"
        }, type = "application/json; charset=utf-8")
    }

    /**
     * The English language and theme are fixed so that labels such as Follow and Clear match the
     * text finders.
     */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
        CompositionLocalProvider(LocalLanguage provides Language.EN) { NasaTheme(content) }
    }

    private fun ComposeUiTest.count(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().size

    /**
     * Fails the test if no node matches within 30 seconds, since content arrives through the
     * asynchronous panel requests.
     */
    private fun ComposeUiTest.await(m: SemanticsMatcher) = waitUntil(timeoutMillis = 30_000) { count(m) > 0 }

    /**
     * Shared by the detail tests as both the screen shown and the expected returnTo of any player
     * opened from it.
     */
    private val detail = Screen.SeriesDetail(31, "The Show", null, Screen.SeriesBrowse())

    @Test
    fun openedCategoryShowsItsSeriesAndOpensOne() = runComposeUiTest {
        val state = signedIn()
        show { SeriesBrowseScreen(state, Modifier) }
        await(hasText("Shows"))
        onNodeWithText("Shows").performClick()
        await(hasContentDescription("The Show"))
        // The category click fetches with category_id=7, and the stub keeps only rows ending in
        // "7"}, so series 32 from category 8 must not appear.
        assertEquals(0, count(hasContentDescription("Other Show")))
        onNodeWithContentDescription("The Show").performClick()
        assertEquals(Screen.SeriesDetail(31, "The Show", null, Screen.SeriesBrowse()), state.screen)
    }

    @Test
    fun episodeStartsWithItsSeasonAsPlaylistFromItsSavedPosition() = runComposeUiTest {
        val state = signedIn()
        val url = "http://127.0.0.1:$port/series/amy/pw/102.mp4"
        // The URL must equal the one the screen builds for episode 102, so that the 30_000 saved
        // position is found and used as the start.
        state.recordWatchProgress(Screen.Player(url, "The Show · S1 E2", returnTo = detail, seriesId = 31), 30_000, 600_000)
        show { SeriesDetailScreen(state, detail, Modifier) }
        await(hasText("Second"))
        onNodeWithText("Second").performClick()
        val player = state.screen as Screen.Player
        // Only season 1 becomes the playlist, so season 2's Return is absent and Second sits at
        // index 1.
        assertEquals(listOf("The Show · S1 E1", "The Show · S1 E2"), player.playlist.map { it.title })
        assertEquals(listOf(url, 1, 30_000L, 31, detail as Screen),
            listOf(player.streamUrl, player.playlistIndex, player.startPositionMs, player.seriesId, player.returnTo))
    }

    @Test
    fun seriesIsFollowedFromItsPage() = runComposeUiTest {
        val state = signedIn()
        show { SeriesDetailScreen(state, detail, Modifier) }
        await(hasText("Pilot"))
        // Awaiting Pilot first ensures the series info has loaded before the follow button is
        // used.
        onNodeWithText("Follow").performClick()
        // The label switching to Following confirms the screen reflects the new follow state.
        await(hasText("Following"))
        assertTrue(state.isFollowing(FollowTokens.series(31)))
    }

    @Test
    fun searchFoldsArabicMarksAcrossCatalogsAndRecentSearchRunsAgain() = runComposeUiTest {
        val state = signedIn()
        val target = Screen.SearchResults(Screen.Home)
        show { SearchResultsScreen(state, target, Modifier) }
        // Hamza, teh marbuta and the vowel marks fold away: one plain query finds all three.
        onNode(hasSetTextAction()).performTextInput("اخبار")
        onNode(hasSetTextAction()).performImeAction()
        await(hasText("قناة الأخبار"))
        await(hasContentDescription("فيلم الأخبار"))
        await(hasContentDescription("أَخْبار المساء"))
        // Sport lacks the folded word, so it must be filtered out while the matching live channel
        // stays.
        assertEquals(0, count(hasText("Sport")))
        // The submitted query is stored once, exactly as typed.
        assertEquals(listOf("اخبار"), state.searchHistory)
        onNodeWithContentDescription("أَخْبار المساء").performClick()
        // A series opened from search returns to the search screen it came from.
        assertEquals(Screen.SeriesDetail(33, "أَخْبار المساء", null, target), state.screen)

        // Clearing the field brings back the recent searches, and tapping one restores the query
        // and runs it again.
        onNodeWithContentDescription("Clear").performClick()
        onNodeWithText("اخبار").performClick()
        assertEquals("اخبار", state.searchQuery)
        await(hasText("قناة الأخبار"))
    }
}
