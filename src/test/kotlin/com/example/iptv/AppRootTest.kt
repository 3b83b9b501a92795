package com.example.iptv

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.example.iptv.data.BACKEND_URL_SETTING
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.translate
import com.example.iptv.player.rememberPlayer
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.state.rememberAppState
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The start as main() joins it: the root on a fresh install, and Back in the shell behind the gates. */
@OptIn(ExperimentalTestApi::class)
class AppRootTest {
    private val home: File = Files.createTempDirectory("iptv-root").toFile()
    private val realHome = System.getProperty("user.home")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val backendHeld = CountDownLatch(1)
    // The app's backend: held until released, then the licence server refuses and the rest says no.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            backendHeld.await(15, TimeUnit.SECONDS)
            val body = ex.requestBody.readBytes().decodeToString()
            val text = if ("\"activate\"" in body || "\"validate\"" in body)
                """{"status":"invalid","reason":"invalid","message":"Key not valid"}""" else """{"ok":false}"""
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        System.setProperty("user.home", home.path)
        System.setProperty(BACKEND_URL_SETTING, "http://127.0.0.1:${server.address.port}")
    }

    @AfterTest
    fun stop() {
        backendHeld.countDown()
        scope.cancel()
        server.stop(0)
        System.clearProperty(BACKEND_URL_SETTING)
        System.setProperty("user.home", realHome)
        home.deleteRecursively()
    }

    @Test
    fun freshInstallShowsTheSplashThenStopsAtActivation() = runComposeUiTest {
        lateinit var state: AppState
        setContent {
            state = rememberAppState(rememberCoroutineScope())
            App(state, mutableStateOf(null), mutableStateOf(false))
        }
        onNodeWithText(translate(Language.EN, "s_accessgate_loading_streams")).assertExists()
        backendHeld.countDown()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Key not valid").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(state.licenseActivationRequired)
        assertTrue(!state.pastGates())
    }

    @Test
    fun escapeGoesBackAsPopScreenSaysThenAsksBeforeExit() = runComposeUiTest {
        backendHeld.countDown()
        val state = AppState(scope).apply { markOnboardingSeen(); screen = Screen.WhatsNew }
        val exitToast = mutableStateOf<String?>(null)
        val exitArmed = mutableStateOf(false)
        setContent { AppProviders(state) { AppShell(state, rememberPlayer(), exitToast, exitArmed) } }
        val whatsNew = translate(Language.EN, "whatsnew_subtitle")
        onNodeWithText(whatsNew).assertExists()

        // What's new goes back to Settings; Settings is top level in the Modern style, so the next
        // Back asks for a second press before leaving.
        runOnIdle { assertTrue(goBack(state, exitToast, exitArmed)) }
        onNodeWithText(translate(Language.EN, "s_parental_title")).assertExists()
        assertEquals(Screen.Settings, state.screen)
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
