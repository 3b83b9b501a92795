/*
 * Covers the catalogue, detail, favourites, parental, kids, home-content, playlist, licence,
 * onboarding and update screens, each composed alone on a signed-in or fresh AppState. The local
 * server answers panel actions with fixed JSON, filtering the VOD streams by category_id. Every
 * other path is answered as the app's backend, whose licence reply refuses the key and carries
 * minVersion. holdAction, held and release let one test stall a single panel action. The route
 * sets held and blocks on the latch, so a screen can be left while its request is in flight and
 * the reply released afterwards.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.PANEL_LOGIN
import com.example.iptv.TestPanel
import com.example.iptv.body
import com.example.iptv.currentUnixSeconds
import com.example.iptv.params
import com.example.iptv.reply
import com.example.iptv.state.AppState
import com.example.iptv.state.KidsContentType
import com.example.iptv.state.Screen
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The screens on an AppState as the program builds it: a real store in a temporary home, signed
 *  in to an Xtream panel served by a local server that also stands in for the app's backend
 *  (whose licence server refuses every key). */
@OptIn(ExperimentalTestApi::class)
class ScreensTest : TestPanel("iptv-screens") {
    /**
     * The added time of Big Film. Old Film's value lies far earlier, so only Big Film counts as
     * new.
     */
    private val now = currentUnixSeconds()
    /**
     * Empty unless a test sets it before checkLicense; it goes into the licence reply's
     * minVersion.
     */
    private var minVersion = ""
    /** A panel action whose reply waits until [release] opens; [held] tells that it came in. */
    @Volatile private var holdAction: String? = null
    @Volatile private var held = false
    /**
     * A count of 0 makes await return at once. Each hold installs a fresh latch with a count of 1.
     */
    private var release = CountDownLatch(0)

    override fun route(ex: HttpExchange) {
        val q = ex.params()
        // The reply is blocked for at most 30 s; after that it goes out even if release never
        // opens.
        if (q["action"] != null && q["action"] == holdAction) { held = true; release.await(30, TimeUnit.SECONDS) }
        // Returning after the reply keeps panel requests out of the backend branch below.
        if (ex.requestURI.path == "/player_api.php") return ex.reply(when (q["action"]) {
            null -> PANEL_LOGIN
            "get_live_categories" -> """[{"category_id":"1","category_name":"News"}]"""
            "get_live_streams" -> """[{"num":1,"name":"News One","stream_id":"11","category_id":"1"}]"""
            "get_vod_categories" -> """[{"category_id":"5","category_name":"Films"},{"category_id":"6","category_name":"Classics"}]"""
            "get_vod_streams" -> listOf(
                """{"name":"Big Film","stream_id":21,"container_extension":"mp4","category_id":"5","added":"$now"}""",
                """{"name":"Old Film","stream_id":22,"container_extension":"mp4","category_id":"6","added":"1000000000"}""",
            ).filter { q["category_id"] == null || "\"${q["category_id"]}\"" in it }.joinToString(",", "[", "]")
            "get_vod_info" -> """{"info":{"plot":"A long plot.","genre":"Drama"},"movie_data":{"stream_id":21}}"""
            "get_series_categories" -> """[{"category_id":"7","category_name":"Shows"}]"""
            "get_series" -> """[{"series_id":"31","name":"The Show","category_id":"7"}]"""
            else -> "[]"
        })
        // Only non-panel paths reach here, so the body is JSON sent to the backend.
        val body = ex.body()
        ex.reply(when {
            "\"deviceRegister\"" in body -> """{"ok":true,"registered":true}"""
            "\"playlists\"" in body -> """{"ok":true,"playlists":[{"id":"p1","name":"Living room list"}]}"""
            "\"activate\"" in body || "\"validate\"" in body ->
                """{"status":"invalid","reason":"invalid","message":"Key not valid","minVersion":"$minVersion"}"""
            else -> """{"ok":false}"""
        })
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * field indexes every text field in composition order, so the same number can point to a
     * different field on another screen.
     */
    private fun ComposeUiTest.type(field: Int, text: String) =
        onAllNodes(hasSetTextAction())[field].performTextInput(text)

    private val full = Modifier.fillMaxSize()

    @Test
    fun moviesListedByCategoryAndOneOpened() = runComposeUiTest {
        val s = signedIn()
        setContent { MoviesScreen(s, full) }
        // Waits for the category list to load.
        waitFor("Films")
        // The category browser's search field narrows the folder list.
        onAllNodesWithText("Classics").assertCountEquals(1)
        // fil matches Films but not Classics.
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("fil")
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Classics").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Films").performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Big Film").fetchSemanticsNodes().isNotEmpty() }
        // Opening category 5 asks the panel for that category only, and the filter in route leaves
        // Old Film out.
        onAllNodesWithText("Old Film").assertCountEquals(0)
        onAllNodesWithContentDescription("Big Film").onFirst().performClick()
        assertEquals("Big Film", (s.screen as Screen.MovieDetail).movie.name)
    }

    @Test
    fun leavingMoviesOrAMovieWhileItLoadsKeepsTheAppOnline() = runComposeUiTest {
        val s = signedIn()
        val movie = runBlocking { s.repository!!.movies(null) }.first { it.name == "Big Film" }
        // Page 0 composes nothing, so setting it removes the page that is showing.
        var page by mutableStateOf(0)
        setContent {
            when (page) {
                1 -> MoviesScreen(s, full)
                2 -> MovieDetailScreen(s, Screen.MovieDetail(movie, Screen.Movies), full)
            }
        }
        // Opens a page, leaves it while the panel holds [action]'s reply, then lets the reply go.
        fun leaveWhileLoading(action: String, open: () -> Unit) {
            // Arms the hold for this action with a fresh latch and a cleared flag, before the page
            // starts loading.
            release = CountDownLatch(1); held = false; holdAction = action
            open()
            // The request has reached the server and is now blocked.
            waitUntil(timeoutMillis = 30_000) { held }
            // Leaving the page disposes the screen while its request is still in flight.
            page = 0
            // Idles around a short sleep, so disposing the screen finishes before the reply is let
            // go.
            waitForIdle(); Thread.sleep(300); waitForIdle()
            // The reply now arrives for a screen that is no longer there.
            release.countDown()
            // s.offline must still be false after the reply arrives for a screen that is gone.
            assertFalse(s.offline, action)
        }
        // Clicking Films loads that category's streams, the action being held.
        leaveWhileLoading("get_vod_streams") { page = 1; waitFor("Films"); onNodeWithText("Films").performClick() }
        // The detail screen loads get_vod_info as soon as it is composed.
        leaveWhileLoading("get_vod_info") { page = 2 }
    }

    @Test
    fun movieDetailsPlayAndFavourite() = runComposeUiTest {
        val s = signedIn()
        val movie = runBlocking { s.repository!!.movies(null) }.first { it.name == "Big Film" }
        val target = Screen.MovieDetail(movie, Screen.Movies)
        setContent { MovieDetailScreen(s, target, full) }
        // The plot comes from get_vod_info, so its text shows that the detail has loaded.
        waitFor("A long plot.")
        // Love it adds stream id 21 to the favourite movies, and the label changes to Loved it.
        onNodeWithText("Love it").performClick()
        assertTrue(21 in s.favoriteMovieIds)
        waitFor("Loved it")
        onAllNodesWithContentDescription("Play").onFirst().performClick()
        val player = s.screen as Screen.Player
        // The player's URL is the same one the repository builds for the movie.
        assertEquals(s.repository!!.movieUrl(movie), player.streamUrl)
        // Playing from the detail returns to that same detail screen.
        assertEquals(target, player.returnTo)
    }

    @Test
    fun favouritesGridOpensAFavourite() = runComposeUiTest {
        val s = signedIn()
        val movie = runBlocking { s.repository!!.movies(null) }.first { it.name == "Big Film" }
        // The film is made a favourite before the grid is composed.
        s.toggleFavoriteMovie(movie)
        setContent { FavoritesScreen(s, full) }
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Big Film").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithContentDescription("Big Film").onFirst().performClick()
        // The detail opened from the grid returns to Favorites.
        assertEquals(Screen.MovieDetail(movie, Screen.Favorites), s.screen)
    }

    @Test
    fun whatsNewListsOnlyTheLastWeek() = runComposeUiTest {
        val s = signedIn()
        setContent { WhatsNewScreen(s, full) }
        waitFor("Big Film")
        // Old Film's added time is far outside the last week.
        onAllNodesWithText("Old Film").assertCountEquals(0)
        onNodeWithText("Big Film").performClick()
        // A movie opened from What's new returns to WhatsNew.
        assertEquals(Screen.WhatsNew, (s.screen as Screen.MovieDetail).returnTo)
    }

    @Test
    fun parentalPinCreatedCheckedAndRemoved() = runComposeUiTest {
        val s = signedIn()
        setContent { ParentalControlScreen(s, full) }
        // The first field is the new PIN and the second its confirmation.
        type(0, "1234"); type(1, "1234")
        onNodeWithText("Save PIN").performClick()
        assertTrue(s.hasParentalPin)
        // Once a PIN exists, the screen asks for the current PIN before any change.
        waitFor("Enter current PIN")
        type(0, "9999")
        onNodeWithText("Unlock").performClick()
        waitFor("Incorrect PIN")
        // The wrong PIN is cleared so the next typing is not appended to it.
        onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, "1234")
        onNodeWithText("Unlock").performClick()
        // Remove PIN is reachable only after unlocking with the right PIN.
        onNodeWithText("Remove PIN").performClick()
        assertFalse(s.hasParentalPin)
    }

    @Test
    fun ageCheckRefusesAMinorAndAcceptsAnAdult() = runComposeUiTest {
        val s = signedIn()
        setContent { AgeCheckScreen(s) }
        // The birth years are taken from the current year, so the ages stay the same whenever the
        // test runs.
        val year = java.time.LocalDate.now().year
        // Day, month, then year. A birth year ten years back makes a minor.
        type(0, "01"); type(1, "01"); type(2, "${year - 10}")
        onNodeWithText("Confirm").performClick()
        waitFor("You must be an adult to continue.")
        // The refusal leaves the screen on Home, where signedIn left it.
        assertEquals(Screen.Home, s.screen)
        onAllNodes(hasSetTextAction())[2].performTextClearance()
        type(2, "${year - 30}")
        onNodeWithText("Confirm").performClick()
        // An adult age is accepted and goes on to Settings.
        assertEquals(Screen.Settings, s.screen)
    }

    @Test
    fun hiddenCategoryIsShownAgain() = runComposeUiTest {
        val s = signedIn()
        // Hides category 6, Classics, from the movies.
        s.hideMovieCategory("6", "Classics")
        setContent { HiddenContentScreen(s, full) }
        waitFor("Classics")
        // Show removes the only hidden entry, so the filter is empty and the list says nothing is
        // hidden.
        onNodeWithText("Show").performClick()
        assertTrue(s.contentFilter.isEmpty)
        waitFor("Nothing hidden")
    }

    @Test
    fun kidsModeOnWithAnAllowedCategoryAndTheUnlockGate() = runComposeUiTest {
        val s = signedIn()
        // The gate takes the place of the settings while kids mode is on and locked.
        setContent { if (s.kidsMode && !s.kidsUnlocked) KidsUnlockGate(s, full) else KidsModeScreen(s, full) }
        // With no PIN the screen offers Set PIN; the PIN is then set directly through the state.
        waitFor("Set PIN")
        s.setParentalPin("1234")
        onNodeWithText("Turn on kids mode").performClick()
        assertTrue(s.kidsMode)
        onNodeWithText("Movies").performClick()
        waitFor("Films")
        // Allowing Films stores category 5 as the only allowed movie category.
        onNodeWithText("Films").performClick()
        assertEquals(setOf("5"), s.kidsAllowedFor(KidsContentType.MOVIES))
        waitFor("1 allowed")
        // Locking swaps the composition to the gate, which offers to leave kids mode.
        s.kidsUnlocked = false
        waitFor("Leave kids mode")
        type(0, "0000")
        onNodeWithText("Unlock").performClick()
        // The wrong PIN 0000 keeps the gate locked.
        waitFor("Incorrect PIN")
        assertFalse(s.kidsUnlocked)
        onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, "1234")
        onNodeWithText("Unlock").performClick()
        assertTrue(s.kidsUnlocked)
    }

    @Test
    fun homeContentChoosesACategory() = runComposeUiTest {
        val s = signedIn()
        setContent { HomeContentScreen(s, full) }
        onNodeWithText("Movies").performClick()
        waitFor("Classics")
        onNodeWithText("Classics").performClick()
        // Choosing Classics stores category 6 for the home's movie row.
        assertEquals(setOf("6"), s.homeCategoriesFor(KidsContentType.MOVIES))
        waitFor("1 chosen")
    }

    @Test
    fun devicePlaylistsListed() = runComposeUiTest {
        val s = signedIn()
        setContent { DevicePlaylistsScreen(s, full) }
        // The playlist name comes from the backend's playlists reply.
        waitFor("Living room list")
    }

    @Test
    fun activationShowsTheRefusalAndSubmitsAKey() = runComposeUiTest {
        val s = AppState(scope)
        // The backend refuses every key, so checking the licence makes activation required.
        runBlocking { s.checkLicense() }
        assertTrue(s.licenseActivationRequired)
        setContent { ActivationScreen(s) }
        waitFor("Key refused")
        type(0, "ABCD-1234")
        onNodeWithText("Activate").performClick()
        // The refusal message from the backend's reply is shown, and activation is still required.
        waitFor("Key not valid")
        assertTrue(s.licenseActivationRequired)
    }

    @Test
    fun onboardingShowsTheFeaturesAndIsMarkedSeen() = runComposeUiTest {
        val s = AppState(scope)
        // The flag is set by hand; marking onboarding as seen clears it.
        s.showOnboarding = true
        setContent { OnboardingScreen(s) }
        onNodeWithText("Live TV").assertExists()
        onNodeWithText("Get started").performClick()
        assertTrue(s.onboardingSeen)
        assertFalse(s.showOnboarding)
    }

    @Test
    fun updateRequiredNamesTheVersionAndOpensTheLink() = runComposeUiTest {
        // Set before checkLicense. 9.0.0 is above the installed version, so an update is required.
        minVersion = "9.0.0"
        val s = AppState(scope)
        runBlocking { s.checkLicense() }
        assertTrue(s.updateRequired)
        val opened = mutableListOf<String>()
        setContent {
            // The handler records each opened link instead of launching it.
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) { opened += uri }
            }) { UpdateRequiredScreen(s) }
        }
        onNodeWithText("Installed 1.0.35 · required 9.0.0").assertExists()
        onNodeWithText("Update now").performClick()
        // The button opens exactly one link.
        assertEquals(listOf("https://shop.example/buy"), opened)
    }
}
