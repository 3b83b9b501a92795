/*
 * Covers the sign-in paths, Home and Settings against one local server. player_api.php answers as
 * an Xtream panel whose login succeeds only with password pw, and /list.m3u serves a one-channel
 * M3U playlist. Every other path is answered as the app's backend, chosen by the quoted operation
 * name found in the request body. show composes one screen in English inside the app theme, and
 * until polls a condition for up to 30 s. Sharing favourites goes through sharedNames: the create
 * request stores the names it sent, and the later get replies with them.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.PANEL_LOGIN
import com.example.iptv.TestPanel
import com.example.iptv.body
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.LocalLanguage
import com.example.iptv.i18n.translate
import com.example.iptv.params
import com.example.iptv.reply
import com.example.iptv.state.AppState
import com.example.iptv.state.LoginState
import com.example.iptv.state.Screen
import com.example.iptv.state.popScreen
import com.example.iptv.theme.NasaTheme
import com.sun.net.httpserver.HttpExchange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** Login, Home and Settings composed on an AppState built past the licence gate: a real store in a
 *  temporary home; the Xtream panel, an M3U link and the app's backend on one local server. */
@OptIn(ExperimentalTestApi::class)
class LoginHomeSettingsTest : TestPanel("iptv-screens") {
    /**
     * Written by favShareCreate and sent back by favShareGet, so an import returns exactly the
     * names the share sent.
     */
    private var sharedNames = ""

    override fun route(ex: HttpExchange) {
        val q = ex.params()
        when (ex.requestURI.path) {
            "/player_api.php" -> ex.reply(when (q["action"]) {
                // With no action the request is the login: any password except pw gets auth 0,
                // which is the wrong-password case.
                null -> if (q["password"] != "pw") """{"user_info":{"auth":0}}""" else PANEL_LOGIN
                "get_live_categories" -> """[{"category_id":"1","category_name":"News"}]"""
                "get_live_streams" -> """[{"num":1,"name":"News One","stream_id":"11","category_id":"1"}]"""
                "get_vod_categories" -> """[{"category_id":"5","category_name":"Films"}]"""
                "get_vod_streams" -> """[{"name":"Big Film","stream_id":21,"container_extension":"mp4","category_id":"5"}]"""
                else -> "[]"
            })
            "/list.m3u" -> ex.reply("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Radio News\nhttp://127.0.0.1:$port/live/1.ts\n")
            // The app's own backend: one locked device playlist, a favourites share; the licence is refused.
            else -> {
                // The body is read once and matched by substring, so the first operation name that
                // matches picks the reply.
                val body = ex.body()
                ex.reply(when {
                    "\"deviceRegister\"" in body -> """{"ok":true,"registered":true}"""
                    "\"playlists\"" in body -> """{"ok":true,"playlists":[{"id":"p1","name":"Family","locked":true}]}"""
                    "\"playlistOpen\"" in body -> if ("\"pin\":\"1234\"" in body)
                        """{"ok":true,"name":"Family","url":"http://127.0.0.1:$port/list.m3u"}""" else """{"ok":false,"message":"PIN"}"""
                    "\"favShareCreate\"" in body -> {
                        // Takes everything after the names key and drops the last character. For a
                        // body ending in "names":["News One"]} this leaves ["News One"]. It relies
                        // on names being the last field of the request.
                        sharedNames = body.substringAfter("\"names\":").dropLast(1)
                        """{"ok":true,"code":"FAV123","count":1}"""
                    }
                    "\"favShareGet\"" in body && "FAV123" in body -> """{"ok":true,"names":$sharedNames}"""
                    "\"activate\"" in body || "\"validate\"" in body -> """{"status":"invalid","reason":"invalid"}"""
                    else -> """{"ok":false}"""
                })
            }
        }
    }

    private fun ComposeUiTest.show(state: AppState, screen: @Composable (AppState, Modifier) -> Unit) = setContent {
        // English is provided so that labels such as Sign in and the translated messages match the
        // texts searched for below.
        CompositionLocalProvider(LocalLanguage provides Language.EN) { NasaTheme { screen(state, Modifier.fillMaxSize()) } }
    }

    private fun ComposeUiTest.until(what: () -> Boolean) = waitUntil(timeoutMillis = 30_000) { what() }

    @Test
    fun xtreamSignInShowsAWrongPasswordThenReachesHome() = runComposeUiTest {
        val state = AppState(scope)
        show(state) { s, m -> LoginScreen(s, m) }
        // The three fields are, in order, server URL, user name and password.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("http://127.0.0.1:$port")
        fields[1].performTextInput("amy")
        fields[2].performTextInput("nope")
        onNodeWithText("Sign in").performClick()
        // The wrong password first has to reach the Error state.
        until { state.loginState is LoginState.Error }
        // The expected message comes from translate, so the test follows the English text of
        // err_auth.
        onNodeWithText(translate(Language.EN, "err_auth")).assertExists()
        // The old password is cleared first; otherwise the new text would be appended to it.
        fields[2].performTextClearance()
        fields[2].performTextInput("pw")
        onNodeWithText("Sign in").performClick()
        until { state.screen == Screen.Home }
    }

    @Test
    fun m3uLinkSignInReachesHome() = runComposeUiTest {
        val state = AppState(scope)
        show(state) { s, m -> LoginScreen(s, m) }
        // Switches the login form to the M3U tab; its first text field is the link.
        onNodeWithText("M3U link").performClick()
        onAllNodes(hasSetTextAction())[0].performTextInput("http://127.0.0.1:$port/list.m3u")
        onNodeWithText("Sign in").performClick()
        until { state.screen == Screen.Home }
        // The repository built from the M3U holds the playlist's single entry.
        assertEquals(listOf("Radio News"), runBlocking { state.repository!!.liveStreams(null).map { it.name } })
    }

    @Test
    fun lockedDevicePlaylistOpensWithItsPin() = runComposeUiTest {
        val state = AppState(scope)
        show(state) { s, m -> LoginScreen(s, m) }
        // The Playlists tab loads the device's playlists from the backend, here only Family, which
        // is locked.
        onNodeWithText("Playlists").performClick()
        until { onAllNodesWithText("Family").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Family").performClick()
        // Only the field inside the dialog is the PIN field; the login fields stay in the tree
        // beside it.
        onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("1234")
        // The backend opens the playlist only when the body carries PIN 1234, and then replies
        // with the M3U link.
        onNodeWithText("Unlock").performClick()
        until { state.screen == Screen.Home }
    }

    @Test
    fun continueWatchingOpensTheTitle() {
        val state = signedIn()
        runComposeUiTest {
            val url = "http://127.0.0.1:$port/movie/amy/pw/21.mp4"
            // Records 60 s watched of a 600 s title, giving Home a continue-watching tile.
            state.recordWatchProgress(Screen.Player(url, "Resume Me", returnTo = Screen.Home), 60_000, 600_000)
            state.screen = Screen.Home
            show(state) { s, m -> HomeScreen(s, m) }
            // The tile is found by the recorded title, which serves as its content description.
            onNodeWithContentDescription("Resume Me").performClick()
            until { state.screen is Screen.MovieDetail }
            // Opening the tile resolves stream 21 against the panel. The detail therefore carries
            // the panel's name, Big Film, not the recorded Resume Me, and it returns to Home.
            assertEquals("Big Film" to Screen.Home, (state.screen as Screen.MovieDetail).let { it.movie.name to it.returnTo })
        }
    }

    @Test
    fun settingsRowOpensItsScreenAndBackReturns() = runComposeUiTest {
        val state = AppState(scope)
        state.screen = Screen.Settings
        show(state) { s, m -> SettingsScreen(s, m) }
        onNodeWithText("Parental control").performClick()
        assertEquals(Screen.ParentalControl, state.screen)
        // popScreen goes back from Parental control to Settings.
        state.popScreen()
        assertEquals(Screen.Settings, state.screen)
    }

    @Test
    fun settingChangedIsKeptAfterARestart() = runComposeUiTest {
        val state = AppState(scope)
        show(state) { s, m -> SettingsScreen(s, m) }
        // The row lies below the first screenful, so it is scrolled into view before the click.
        onNodeWithText("Notifications").performScrollTo().performClick()
        // One click turns notifications off, so the setting starts out on.
        assertFalse(state.notificationsEnabled)
        // A second AppState reads the same store in the temporary home, which shows the change was
        // written to it.
        assertFalse(AppState(scope).notificationsEnabled)
    }

    @Test
    fun favouritesSharedAndImportedByCode() {
        val state = signedIn()
        runComposeUiTest {
            // The panel's only channel: News One, stream id 11.
            val channel = runBlocking { state.repository!!.liveStreams(null).first() }
            state.toggleFavorite(channel)
            show(state) { s, m -> SettingsScreen(s, m) }
            // Sharing sends the favourite names to the backend and shows the code it returns.
            onNodeWithText("Share favorites").performScrollTo().performClick()
            until { onAllNodesWithText("FAV123").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Done").performClick()
            // Turning the favourite off again empties the set, so the import has something to add
            // back.
            state.toggleFavorite(channel)
            assertEquals(emptySet(), state.favoriteChannelIds)

            onNodeWithText("Import favorites").performScrollTo().performClick()
            // The code is typed in lowercase with a dash. The backend replies only when the body
            // contains FAV123, so the import must send the code in that form.
            onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("fav-123")
            // Picks the dialog's button, not the Settings row that has the same text.
            onNode(hasText("Import favorites") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            // Stream id 11 comes back as a favourite from the shared name.
            until { state.favoriteChannelIds == setOf(11) }
            onNodeWithText("1 added, 0 already there, 0 not found").assertExists()
        }
    }
}
