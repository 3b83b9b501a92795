package com.example.iptv.player

import androidx.compose.runtime.State
import kotlin.math.abs

/**
 * Common surface for the player backends. The UI and viewmodel only ever talk to this.
 */
interface Player {
    /**
     * Observable snapshot of playback that the UI reads.
     */
    val state: State<PlayerState>

    fun play()
    fun pause()
    fun togglePlayPause()
    fun seekTo(positionMs: Long)
    fun setSpeed(rate: Float)
    fun setMuted(muted: Boolean)
    fun toggleMuted()

    /** Sets the playback volume. The default is a no-op. */
    fun setVolume(volume: Float) {}

    /** Re-points the player at [url]. */
    fun reopen(url: String, autoplay: Boolean = true)
    fun release()
    fun setResizeMode(mode: ResizeMode) {}

    // --- Media tracks (may be empty until the stream reports them) ---
    fun videoTracks(): List<VideoTrack> = emptyList()
    /**
     * Null means no track is selected or none has been reported yet.
     */
    fun currentVideoTrack(): Int? = null
    fun selectVideoTrack(id: Int) {}

    fun audioTracks(): List<MediaTrack> = emptyList()
    fun currentAudioTrack(): Int? = null
    fun selectAudioTrack(id: Int) {}

    fun subtitleTracks(): List<MediaTrack> = emptyList()
    fun currentSubtitleTrack(): Int? = null
    /**
     * Takes a nullable id, so null can turn subtitles off.
     */
    fun selectSubtitleTrack(id: Int?) {}
}

/** Playback speed presets, slowest to fastest. */
val PLAYER_SPEEDS: List<Float> = listOf(
    0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 2.25f, 2.5f, 2.75f, 3.0f, 3.25f, 3.5f, 3.75f, 4.0f,
)

/**
 * Picks the speed a long-press boosts playback to: double [current], clamped to the fastest
 * preset in [PLAYER_SPEEDS]. A non-positive [current] falls back to 1.0× before doubling.
 */
fun boostSpeedFrom(current: Float): Float {
    val base = if (current > 0f) current else 1.0f
    // Example: 1.5 gives 3.0; 2.5 gives 5.0, clamped to 4.0.
    return (base * 2.0f).coerceAtMost(PLAYER_SPEEDS.last())
}

/**
 * Finds which entry of [PLAYER_SPEEDS] a live speed value corresponds to, so the speed
 * sheet can highlight it. The value need not match a preset exactly, so this picks the
 * nearest preset. A non-finite or non-positive [rate] falls back to matching `1.0×`.
 */
fun nearestSpeedIndex(rate: Float): Int {
    // NaN or infinity would make every distance non-finite, so such rates use 1.0.
    val target = if (rate.isFinite() && rate > 0f) rate else 1.0f
    // On a tie minBy keeps the first, slower preset; 1.125 maps to 1.0, index 2.
    return PLAYER_SPEEDS.indices.minBy { i -> abs(PLAYER_SPEEDS[i] - target) }
}
