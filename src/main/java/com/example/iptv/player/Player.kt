package com.example.iptv.player

import androidx.compose.runtime.State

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
