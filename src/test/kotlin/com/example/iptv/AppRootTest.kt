/*
 * Drives the app's root and shell through Compose UI tests against the local server set up by
 * TestPanel. Here `route` holds every request on a latch, so the loading splash can be checked
 * before any answer arrives. Each test releases the latch when it wants the backend to answer, and
 * it is released again after every test. `accessPin` switches the access gate on. With it set, a
 * GET on the root path reports the gate enabled and a pin body with no action is checked against
 * it. Every other request goes to `refused`, so the licence step ends at "Key not valid".
 */
package com.example.iptv

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.translate
import com.example.iptv.player.rememberPlayer
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.state.rememberAppState
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The start as main() joins it: the root on a fresh install, and Back in the shell behind the gates. */
@OptIn(ExperimentalTestApi::class)
class AppRootTest : TestPanel("iptv-root") {
    /**
     * Counted down once per test. Every request waits on it for up to 15 seconds, so while it is
     * held the app gets no backend answer.
     */
    private val backendHeld = CountDownLatch(1)
    /**
     * Volatile because `route` reads it on the server's handler thread while the test thread sets
     * it. Null makes the gate report itself disabled.
     */
    @Volatile private var accessPin: String? = null

    // The app's backend: held until released; the access gate is on with an [accessPin], the licence
    // server refuses and the rest says no.
    override fun route(ex: HttpExchange) {
        // The result of `await` is ignored, so a request still held after 15 seconds is answered
        // anyway.
        backendHeld.await(15, TimeUnit.SECONDS)
        val body = ex.body()
        ex.reply(when {
            // The pin check only looks for the quoted pin anywhere in the body. With pin 2468, a
            // body holding "2468" in quotes passes and "1357" fails.
            ex.requestMethod == "GET" && ex.requestURI.path == "/" -> """{"enabled":${accessPin != null}}"""
            "\"pin\"" in body && "action" !in body -> """{"pinOk":${"\"$accessPin\"" in body}}"""
            else -> refused(body)
        })
    }

    /**
     * Also released here, so a test that never counts down leaves no handler thread waiting.
     * Counting down a latch that is already at zero does nothing.
     */
    @AfterTest
    fun release() = backendHeld.countDown()

    @Test
    fun freshInstallShowsTheSplashThenStopsAtActivation() = runComposeUiTest {
        lateinit var state: AppState
        setContent {
            state = rememberAppState(rememberCoroutineScope())
            App(state, mutableStateOf(null), mutableStateOf(false))
        }
        // Checked before the latch opens: with every request held, nothing can move the app past
        // the splash.
        onNodeWithText(translate(Language.EN, "s_accessgate_loading_streams")).assertExists()
        backendHeld.countDown()
        // "Key not valid" only comes from `refused`, so seeing it means the app got past the
        // splash to the licence step and was turned away.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Key not valid").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(state.licenseActivationRequired)
        assertTrue(!state.pastGates())
    }

    @Test
    fun accessGateOnTakesOnlyTheRightPinThenActivation() = runComposeUiTest {
        // Set before the release, so the very first GET already reports the gate as on.
        accessPin = "2468"
        backendHeld.countDown()
        setContent { App(rememberAppState(rememberCoroutineScope()), mutableStateOf(null), mutableStateOf(false)) }
        val unlock = translate(Language.EN, "s_accessgate_unlock")
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(unlock).fetchSemanticsNodes().isNotEmpty() }
        // A wrong pin is tried first.
        onNode(hasSetTextAction()).performTextInput("1357")
        onNodeWithText(unlock).performClick()
        waitUntil(timeoutMillis = 20_000) {
            onAllNodesWithText(translate(Language.EN, "s_accessgate_incorrect_pin")).fetchSemanticsNodes().isNotEmpty()
        }
        // A wrong pin must not let the app through to the licence step.
        onNodeWithText("Key not valid").assertDoesNotExist()
        // Cleared first, otherwise the new input would be appended to "1357".
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("2468")
        onNodeWithText(unlock).performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Key not valid").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(unlock).assertDoesNotExist()
    }

    @Test
    fun escapeGoesBackAsPopScreenSaysThenAsksBeforeExit() = runComposeUiTest {
        backendHeld.countDown()
        // Onboarding is marked seen and the screen set directly, so the test starts inside the
        // shell, past the gates, and only Back handling is exercised.
        val state = AppState(scope).apply { markOnboardingSeen(); screen = Screen.WhatsNew }
        val exitToast = mutableStateOf<String?>(null)
        val exitArmed = mutableStateOf(false)
        // The exit toast and armed flag live outside the composition, so the test can read them
        // after each `goBack`.
        setContent { AppProviders(state) { AppShell(state, rememberPlayer(), exitToast, exitArmed) } }
        val whatsNew = translate(Language.EN, "whatsnew_subtitle")
        onNodeWithText(whatsNew).assertExists()

        // What's new goes back to Settings; Settings is top level in the Modern style, so the next
        // Back asks for a second press before leaving.
        runOnIdle { assertTrue(goBack(state, exitToast, exitArmed)) }
        onNodeWithText(translate(Language.EN, "s_parental_title")).assertExists()
        assertEquals(Screen.Settings, state.screen)
        // The second Back stays on Settings and only arms the exit; the toast is what shows it.
        runOnIdle { goBack(state, exitToast, exitArmed) }
        onNodeWithText(translate(Language.EN, "shell_exit_toast")).assertExists()
        assertEquals(Screen.Settings, state.screen)
        assertTrue(exitArmed.value)
        // Signed out, the shell shows the login screen in place of the top bar and the screens.
        runOnIdle { state.screen = Screen.Login }
        onNodeWithText(translate(Language.EN, "s_login_xtream")).assertExists()
        onNodeWithText(translate(Language.EN, "shell_settings")).assertDoesNotExist()
    }
}
