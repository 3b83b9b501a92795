/*
 * Immutable snapshot of the player's playback, buffering, audio, error and video geometry;
 * defaults describe a player that has not started: buffering, paused, position and duration zero.
 */
package com.example.iptv.player

data class PlayerState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = true,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedMs: Long = 0L,
    val speed: Float = 1f,
    val isMuted: Boolean = false,
    val volume: Float = 1f,
    val error: String? = null,
    val ended: Boolean = false,
    val resizeMode: ResizeMode = ResizeMode.FIT,
    /** Intrinsic size of the rendered video (0 until known). */
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val pixelRatio: Float = 1f,
)
