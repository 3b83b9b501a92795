package com.example.iptv

import com.example.iptv.data.BACKEND_URL_SETTING
import com.example.iptv.state.AppState
import com.example.iptv.state.LoginState
import com.example.iptv.state.Screen
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** What the test classes share: a temporary home and one local server (127.0.0.1) standing for the
 *  Xtream panel and the app's backend, which the backend URL setting points at. Each class answers
 *  the requests in its own [route]. */
abstract class TestPanel(prefix: String, threaded: Boolean = false) {
    /**
     * This is a fresh folder per class instance. It becomes user.home in init and is deleted in
     * stop().
     */
    protected val home: File = Files.createTempDirectory(prefix).toFile()
    /**
     * The real home is read before init replaces it, so stop() can put it back.
     */
    private val realHome = System.getProperty("user.home")
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Port 0 lets the system pick a free port, which is read back below. A backlog of 0 takes the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> route(ex) }
        // Each player holds its stream's connection, so every request gets its own thread.
        if (threaded) executor = Executors.newCachedThreadPool()
        // With no executor set, the server runs every handler on its own single thread, so a
        // blocked handler holds up all later requests.
        start()
    }
    protected val port = server.address.port

    /**
     * These properties are process-wide, and the code under test reads them. stop() undoes both.
     */
    init {
        System.setProperty("user.home", home.path)
        System.setProperty(BACKEND_URL_SETTING, "http://127.0.0.1:$port")
    }

    protected abstract fun route(ex: HttpExchange)

    @AfterTest
    fun stop() {
        // App coroutines are cancelled before the server stops, so none of them keep calling it
        // during teardown.
        scope.cancel()
        server.stop(0)
        System.clearProperty(BACKEND_URL_SETTING)
        System.setProperty("user.home", realHome)
        home.deleteRecursively()
    }

    /**
     * Polls every 20 ms and fails after 30 s, naming [what].
     */
    protected fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Signs in to the panel; waits until the sign-in fails, or succeeds and shows Home. */
    protected fun signedIn(user: String = "amy"): AppState = AppState(scope).also { s ->
        s.login("127.0.0.1", port, user, "pw", "Home", false, true)
        until("sign-in") {
            // && binds tighter than ||, so an Error ends the wait on its own, while Success ends
            // it only once Home shows.
            s.loginState is LoginState.Error || s.loginState is LoginState.Success && s.screen == Screen.Home
        }
    }
}

/** The panel's answer to a good sign-in. */
const val PANEL_LOGIN = """{"user_info":{"username":"amy","auth":1,"status":"Active","exp_date":"1900000000"},"server_info":{}}"""

/**
 * Values are not URL-decoded. A pair without '=' maps the name to itself, a repeated name keeps
 * its last value, and an empty query gives the single pair "" to "".
 */
fun HttpExchange.params(): Map<String, String> =
    requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }

fun HttpExchange.body(): String = requestBody.readBytes().decodeToString()

fun HttpExchange.reply(bytes: ByteArray, code: Int = 200, type: String = "text/html") {
    responseHeaders.add("Content-Type", type)
    // In this API a length of 0 means a chunked body, so an empty reply is sent chunked rather
    // than with a zero length.
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun HttpExchange.reply(text: String, code: Int = 200, type: String = "text/html") = reply(text.toByteArray(), code, type)

/** The app's own backend as most tests want it: the licence server refuses, everything else says no. */
fun refused(body: String) = if ("\"activate\"" in body || "\"validate\"" in body)
    """{"status":"invalid","reason":"invalid","message":"Key not valid"}""" else """{"ok":false}"""

/** A light grey 32x32 YUV4MPEG2 video (by default 3 s at 25 fps). */
fun y4m(fps: Int = 25, frames: Int = 75): ByteArray {
    // One 4:2:0 frame is 32×32 = 1024 luma bytes plus two 16×16 chroma planes of 256, so 1536
    // bytes. Chroma 128 is neutral, so luma 200 gives light grey.
    val frame = ByteArray(32 * 32) { 200.toByte() } + ByteArray(2 * 16 * 16) { 128.toByte() }
    val out = ByteArrayOutputStream()
    out.write("YUV4MPEG2 W32 H32 F$fps:1 Ip A1:1 C420jpeg\n".toByteArray())
    repeat(frames) { out.write("FRAME\n".toByteArray()); out.write(frame) }
    return out.toByteArray()
}
