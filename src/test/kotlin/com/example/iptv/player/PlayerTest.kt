/*
 * Drives VlcjPlayer end to end on a generated y4m clip. The clip is played from a local file, from
 * a local HTTP server and from an encrypted download reached through a custom URL scheme. Two
 * Compose tests cover the video view and the options menu. Each player made by `newPlayer` is
 * recorded and released after every test, and then the temporary directory is deleted. Playback
 * events arrive asynchronously, so the tests poll `player.state` through `waitFor` rather than
 * asserting right after each call.
 */
package com.example.iptv.player

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.example.iptv.data.DownloadCrypto
import com.example.iptv.player.ui.PlayerOptionsMenu
import com.example.iptv.y4m
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PlayerTest {
    /**
     * This temporary directory holds the clip and the encrypted download, and it is removed in
     * `cleanUp`.
     */
    private val dir = Files.createTempDirectory("player").toFile()
    private val players = mutableListOf<VlcjPlayer>()

    @AfterTest
    fun cleanUp() {
        // Players are released before the directory goes, so no native player is still reading its
        // media when the files are deleted.
        players.forEach { it.release() }
        dir.deleteRecursively()
    }

    private fun videoFile() = File(dir, "clip.y4m").apply { writeBytes(y4m()) }

    /**
     * initialize must leave the player ready. Otherwise the assertion fails with the state's error
     * as its message.
     */
    private fun newPlayer() = VlcjPlayer().also { players += it; it.initialize(); assertTrue(it.ready, it.state.value.error) }

    private fun waitFor(what: String, player: VlcjPlayer, cond: (PlayerState) -> Boolean) {
        // The deadline is 30 seconds of polling every 20 ms. A timeout names the awaited condition
        // and the last state.
        val end = System.currentTimeMillis() + 30_000
        while (!cond(player.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${player.state.value}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun localVideoPlaysReportsDurationSeeksPausesAndEnds() {
        val player = newPlayer()
        player.openUrl(videoFile().path, autoplay = true)
        waitFor("playing", player) { it.isPlaying }
        waitFor("duration", player) { it.durationMs > 0 }
        // The clip should last about three seconds. The window of 2.5 to 3.5 s allows for how the
        // decoder reports length.
        assertTrue(player.state.value.durationMs in 2_500..3_500, "duration ${player.state.value.durationMs}")
        player.pause()
        waitFor("paused", player) { !it.isPlaying }
        // The seek is made while paused, then play resumes, and the check waits for a position of
        // at least 2000 ms.
        player.seekTo(2_000)
        player.play()
        waitFor("position after seek", player) { it.positionMs >= 2_000 }
        waitFor("end", player) { it.ended }
        assertNotNull(player.frame.value)
        assertEquals(null, player.state.value.error)
    }

    @Test
    fun httpStreamPlaysAndBadUrlSetsError() {
        val bytes = y4m()
        // Port 0 lets the system pick a free port, which is read back from `server.address`. The
        // handler sends the whole clip with its exact length.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/live/clip.y4m") { ex -> ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
            start()
        }
        try {
            val player = newPlayer()
            player.openUrl("http://127.0.0.1:${server.address.port}/live/clip.y4m", autoplay = true)
            waitFor("playing", player) { it.isPlaying && !it.isBuffering }
            waitFor("a frame", player) { player.frame.value != null }

            // reopen on the same player with a missing file must set an error and must not leave
            // it stuck buffering.
            player.reopen(File(dir, "missing.y4m").path)
            waitFor("error", player) { it.error != null }
            assertTrue(!player.state.value.isBuffering)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun encryptedDownloadPlaysBack() {
        val home = System.getProperty("user.home")
        // user.home is pointed at the temporary directory so the download store lives under it.
        // The finally block restores it.
        System.setProperty("user.home", dir.path)
        try {
            val enc = File(dir, ".galraren/dl/abc.enc")
            val key = DownloadCrypto.newContentKey(File("${enc.path}.k"))
            // `use` closes the encrypting stream so all bytes are written before playback starts.
            DownloadCrypto.encryptingStream(enc.outputStream(), key.contentKey, key.ctrIv).use { it.write(y4m()) }
            val player = newPlayer()
            player.openUrl("streameowdl://abc", autoplay = true)
            waitFor("playing", player) { it.isPlaying && it.durationMs > 0 }
            waitFor("a frame", player) { player.frame.value != null }
            assertEquals(null, player.state.value.error)
        } finally {
            System.setProperty("user.home", home)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun videoPlayerViewShowsTheFrame() = runComposeUiTest {
        val path = videoFile().path
        // The player is captured out of the composition so `waitUntil` can watch its frames.
        var player: VlcjPlayer? = null
        setContent {
            val p = rememberPlayer().also { player = it }
            // The effect is keyed on the player, so reopen runs once for each player instance.
            LaunchedEffect(p) { p.reopen(path) }
            VideoPlayer(p, Modifier.size(64.dp), decorated = false, isLive = false)
        }
        waitUntil(timeoutMillis = 30_000) { player?.frame?.value != null }
        val shot = onNodeWithContentDescription("Video").captureToImage().toAwtImage()
        // getRGB returns packed ARGB, and its lowest byte is the blue channel.
        val centre = shot.getRGB(shot.width / 2, shot.height / 2)
        // Light grey video over the black background.
        assertTrue((centre and 0xFF) > 150, "centre pixel ${Integer.toHexString(centre)}")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun optionsMenuChangesSpeedAndResizeMode() = runComposeUiTest {
        val player = newPlayer()
        setContent {
            PlayerOptionsMenu(player, player.state.value, isLive = false, onOpenChange = {}) { open ->
                Button(onClick = open) { Text("Options") }
            }
        }
        onNodeWithText("Options").performClick()
        // The menu labels show the current values: speed 1.0× and resize Fit before the change.
        onNodeWithText("Speed: 1.0×").performClick()
        onNodeWithText("2.0×").performClick()
        // waitForIdle lets the click's effects settle before the state is read.
        waitForIdle()
        assertEquals(2.0f, player.state.value.speed)

        onNodeWithText("Options").performClick()
        onNodeWithText("Resize: Fit").performClick()
        onNodeWithText("Stretch").performClick()
        waitForIdle()
        assertEquals(ResizeMode.STRETCH, player.state.value.resizeMode)
    }
}
