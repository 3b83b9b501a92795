package com.example.iptv.player

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.example.iptv.data.DownloadCrypto

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.File
import java.lang.ref.Reference

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Desktop [Player] backed by VLCj. Requires VLC to be installed; if it is missing
 * [initialize] reports an error and playback is skipped.
 *
 * Rendering uses an **embedded** player (not an AWT overlay), so the video is drawn
 * into a Compose-owned off-screen bitmap and displayed inline — no native window.
 *
 * The native player is created in [initialize] and torn down fully in [release].
 */
class VlcjPlayer : Player {

    // Observable state — Compose re-renders whenever these change.
    private val _state = mutableStateOf(PlayerState())
    override val state: State<PlayerState> get() = _state

    // Current video frame, drawn inline by the Compose surface.
    private val _frame = mutableStateOf<ImageBitmap?>(null)

    val frame: State<ImageBitmap?> get() = _frame

    private var factory: MediaPlayerFactory? = null
    private var mediaPlayer: EmbeddedMediaPlayer? = null

    // For encrypted downloads: pins the native CallbackMedia (and the .enc file
    // handle it reads) for the player's lifetime so it's never GC'd mid-playback.
    @Volatile
    private var savedMedia: EncryptedDownloadMedia? = null

    /** Whether the native VLC player is created and ready to open media. */
    @Volatile
    var ready: Boolean = false
        private set

    // BufferedImage holds the raw pixels vlcj renders into; the last rendered frame is
    // converted to an ImageBitmap for Compose. Volatile so onDisplay sees the buffer
    // reference published by newFormatSize.
    @Volatile
    private var image: BufferedImage? = null

    // Sizes the RV32 buffer VLC renders into (at least 2x2) and backs it with the image's pixels.
    private val bufferFormatCallback = object : BufferFormatCallbackAdapter() {
        // Both dimensions are clamped to at least 2, so a 0x0 or 1x1 source still gets a 2x2
        // buffer.
        override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat = RV32BufferFormat(sourceWidth.coerceAtLeast(2), sourceHeight.coerceAtLeast(2))

        override fun newFormatSize(displayWidth: Int, displayHeight: Int, bufferWidth: Int, bufferHeight: Int) {
            runCatching {
                val img = BufferedImage(bufferWidth.coerceAtLeast(2), bufferHeight.coerceAtLeast(2), BufferedImage.TYPE_INT_RGB)
                // The image is published before setBuffer. onDisplay only converts whatever image
                // is current.
                image = img
                // VLC writes straight into the image's backing int array, so the BufferedImage
                // already holds each frame's pixels. No copy is made here.
                renderCallback.setBuffer((img.raster.dataBuffer as DataBufferInt).data)
            }
        }
    }

    private val renderCallback = object : RenderCallbackAdapter() {
        override fun onDisplay(mediaPlayer: MediaPlayer, buffer: IntArray) {
            // Frames that arrive before the first newFormatSize are dropped.
            val img = image ?: return
            _frame.value = img.toComposeImageBitmap()
        }
    }

    private val listener = object : MediaPlayerEventAdapter() {
        override fun playing(mediaPlayer: MediaPlayer) = update { it.copy(isPlaying = true, isBuffering = false, error = null) }

        override fun paused(mediaPlayer: MediaPlayer) = update { it.copy(isPlaying = false) }

        // newCache is a percentage, and buffering counts as finished only at 100.
        override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) = update { it.copy(isBuffering = newCache < 100) }

        override fun finished(mediaPlayer: MediaPlayer) = update { it.copy(isPlaying = false, ended = true) }

        override fun stopped(mediaPlayer: MediaPlayer) = update { it.copy(isPlaying = false) }

        override fun error(mediaPlayer: MediaPlayer) = update {
            it.copy(isBuffering = false, error = "Playback error. Stream may be down or use unsupported codec.")
        }

        // Duration is refreshed on every tick as well, because length can still be unknown (0)
        // when playback starts.
        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) = update { it.copy(positionMs = newTime, durationMs = mediaPlayer.status().length()) }

        override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) = update { it.copy(durationMs = newLength) }

        override fun muted(mediaPlayer: MediaPlayer, muted: Boolean) = update { it.copy(isMuted = muted) }
    }

    private fun update(transform: (PlayerState) -> PlayerState) {
        _state.value = transform(_state.value)
    }

    /**
     * Discover libVLC and create the embedded player. Safe to call when VLC is
     * missing — we just record an error.
     */
    fun initialize() {
        // A repeated call after success does nothing. After a failure ready stays false and a
        // retry is allowed.
        if (ready) return
        runCatching {
            if (!discoverLibVlc()) {
                update {
                    it.copy(
                        isBuffering = false,
                        error = "libvlc not found. Install VLC (macOS: brew install --cask vlc; Linux: apt install vlc)",
                    )
                }
                // runCatching is inline, so this return leaves initialize() itself and skips
                // creating the factory.
                return
            }
            // Embedded player: VLC renders into our Compose-owned buffer (no native
            // overlay window).
            val args = safeVlcArgs()
            val f = MediaPlayerFactory(*args)
            val mp = f.mediaPlayers()
                .newEmbeddedMediaPlayer()
            // Install our buffer-format & render callbacks through the VideoSurface
            // abstraction.
            val surface = f.videoSurfaces()
                .newVideoSurface(bufferFormatCallback, renderCallback, false)
            mp.videoSurface()
                .set(surface)
            mp.events()
                .addMediaPlayerEventListener(listener)
            factory = f
            mediaPlayer = mp
            // ready is set only after the factory and player are both stored, so a true value
            // means mediaPlayer is non-null.
            ready = true
        }.onFailure { error ->
            // Report through state instead of throwing.
            update {
                it.copy(isBuffering = false, error = "Failed to initialize VLC: ${error.message}")
            }
        }
    }

    /** Open [url] for playback. Call [initialize] first (idempotent). */
    fun openUrl(url: String, autoplay: Boolean) {
        // This is a no-op until initialize() has succeeded.
        val mp = mediaPlayer ?: return
        // Position, duration, error and ended are reset so the UI does not show values from the
        // previous media.
        update { it.copy(isBuffering = true, positionMs = 0L, durationMs = 0L, error = null, ended = false) }
        runCatching {
            mp.controls()
                .stop()
            // The previous media is stopped first and only then unpinned, so VLC never reads from
            // a media object that has been dropped.
            savedMedia = null
            // Encrypted downloads are decrypted on the fly and streamed to VLC.
            if (url.startsWith("streameowdl://")) {
                openEncryptedDownload(mp, url, autoplay)
                // This return leaves openUrl; openEncryptedDownload handles the autoplay pause
                // itself.
                return
            }
            // Disable hardware decoding for this media.
            val opened = mp.media()
                .play(url, ":avcodec-hw=none")
            if (!opened) {
                update { it.copy(isBuffering = false, error = "VLC could not open the stream.") }
            }
            // With autoplay off, the media is started and then paused at once.
            if (!autoplay) mp.controls()
                .setPause(true)
        }.onFailure { error ->
            update { it.copy(isBuffering = false, error = "Playback error: ${error.message}") }
        }
    }

    /** Play an encrypted download by streaming decrypted bytes to VLC. */
    private fun openEncryptedDownload(mp: EmbeddedMediaPlayer, url: String, autoplay: Boolean) {
        val id = url.removePrefix("streameowdl://")
        // With id "abc", this reads ~/.galraren/dl/abc.enc, and the key is read from abc.enc.k
        // next to it. It falls back to the working directory if user.home is unset.
        val dir = File(File(System.getProperty("user.home") ?: ".", ".galraren"), "dl")
        val enc = File(dir, "$id.enc")
        val media = runCatching {
            val key = DownloadCrypto.unwrap(File("${enc.path}.k"))
            EncryptedDownloadMedia(enc, key.contentKey, key.ctrIv)
        }.getOrElse {
            // Any failure to unwrap the key or build the media is reported here as one message. No
            // playback is attempted.
            update { it.copy(isBuffering = false, error = "This download can't be opened on this device.") }
            return
        }
        // Pin the media for the whole playback lifetime (release() drops it).
        savedMedia = media
        val opened = mp.media().play(media, ":avcodec-hw=none")
        if (!opened) {
            update { it.copy(isBuffering = false, error = "VLC could not open this download.") }
        }
        if (!autoplay) mp.controls().setPause(true)
    }

    override fun play() {
        runCatching { mediaPlayer?.controls()?.play() }
    }

    override fun pause() {
        runCatching { mediaPlayer?.controls()?.setPause(true) }
    }

    override fun togglePlayPause() {
        // The decision uses the last reported state, not a live query to VLC.
        if (state.value.isPlaying) pause() else play()
    }

    override fun seekTo(positionMs: Long) {
        runCatching { mediaPlayer?.controls()?.setTime(positionMs) }
    }

    override fun setSpeed(rate: Float) {
        runCatching {
            mediaPlayer?.controls()?.setRate(rate)
            // Speed is recorded only if setRate did not throw.
            update { it.copy(speed = rate) }
        }
    }

    override fun setMuted(muted: Boolean) {
        runCatching { mediaPlayer?.audio()?.setMute(muted) }
        // State is updated even when there is no player or the native call failed.
        update { it.copy(isMuted = muted) }
    }

    override fun toggleMuted() = setMuted(!state.value.isMuted)

    override fun setVolume(volume: Float) {
        val v = volume.coerceIn(0f, 1f)
        // The volume is clamped to 0..1 and scaled to VLC's 0..100, so 0.5 becomes 50 and -0.2
        // becomes 0.
        runCatching { mediaPlayer?.audio()?.setVolume((v * 100).toInt()) }
        // A volume of 0 is reported as muted, and VLC's mute follows, so a raised volume unmutes.
        runCatching { mediaPlayer?.audio()?.setMute(v <= 0f) }
        update { it.copy(volume = v, isMuted = v <= 0f) }
    }

    override fun reopen(url: String, autoplay: Boolean) = openUrl(url, autoplay)

    override fun setResizeMode(mode: ResizeMode) = update { it.copy(resizeMode = mode) }

    override fun videoTracks(): List<VideoTrack> = runCatching {
        mediaPlayer?.video()
            ?.trackDescriptions()
            ?.filter { it.id() != -1 }
            ?.map { VideoTrack(id = it.id(), label = it.description() ?: "Track ${it.id()}") }
    }.getOrNull().orEmpty()

    override fun currentVideoTrack(): Int? = runCatching { mediaPlayer?.video()?.track() }.getOrNull()

    override fun selectVideoTrack(id: Int) {
        runCatching { mediaPlayer?.video()?.setTrack(id) }
    }

    override fun audioTracks(): List<MediaTrack> = runCatching {
        mediaPlayer?.audio()
            ?.trackDescriptions()
            ?.filter { it.id() != -1 }
            ?.map { MediaTrack(id = it.id(), label = it.description() ?: "Audio ${it.id()}") }
    }.getOrNull().orEmpty()

    override fun currentAudioTrack(): Int? = runCatching { mediaPlayer?.audio()?.track() }.getOrNull()

    override fun selectAudioTrack(id: Int) {
        runCatching { mediaPlayer?.audio()?.setTrack(id) }
    }

    override fun subtitleTracks(): List<MediaTrack> = runCatching {
        mediaPlayer?.subpictures()
            ?.trackDescriptions()
            ?.filter { it.id() != -1 }
            ?.map { MediaTrack(id = it.id(), label = it.description() ?: "Subtitle ${it.id()}") }
    }.getOrNull().orEmpty()

    /**
     * VLC's -1 (subtitles off) is exposed as null.
     */
    override fun currentSubtitleTrack(): Int? = runCatching { mediaPlayer?.subpictures()?.track()?.takeIf { it != -1 } }.getOrNull()

    override fun selectSubtitleTrack(id: Int?) {
        // null maps back to -1, which turns subtitles off.
        runCatching { mediaPlayer?.subpictures()?.setTrack(id ?: -1) }
    }

    override fun release() {
        val mp = mediaPlayer
        val f = factory
        // Keep the media (and its backing .enc handle) reachable until the background
        // release finishes, so native reads never hit a collected handle.
        val media = savedMedia
        // Fields are cleared before any native call, so later play/seek/track calls see null and
        // do nothing while teardown is still running.
        mediaPlayer = null
        factory = null
        savedMedia = null
        ready = false
        // The listener is detached before stop(), so the stopped event cannot write into state
        // after release.
        runCatching { mp?.events()?.removeMediaPlayerEventListener(listener) }
        runCatching { mp?.controls()?.stop() }
        // Native teardown runs on a daemon thread so release() returns at once and never blocks
        // the caller. Being a daemon, this thread does not keep the JVM alive on exit.
        Thread({
            // Give VLC's internal threads a moment to stop before tearing the native
            // objects down.
            runCatching { Thread.sleep(150) }
            runCatching { mp?.release() }
            runCatching { f?.release() }
            // Only now is it safe to drop the strong ref to the media.
            Reference.reachabilityFence(media)
        }, "vlc-release")
            .apply { isDaemon = true }
            .start()
    }
}
