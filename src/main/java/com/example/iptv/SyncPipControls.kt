package com.example.iptv

import androidx.compose.runtime.snapshotFlow
import com.example.iptv.player.Player
import com.example.iptv.player.setPipControls

// Keep the PiP controls' playback state in sync with the player while video is
// active; reset them when it isn't.
suspend fun syncPipControls(videoActive: Boolean, player: Player, pipPrev: (() -> Unit)?, pipNext: (() -> Unit)?) {
    // Reset with a no-op toggle and no prev or next, so stale callbacks can't act on a stopped
    // player.
    if (!videoActive) {
        setPipControls(isPlaying = false, onPlayPause = {}, onPrev = null, onNext = null)
        return
    }
    // This collect only ends when the coroutine is cancelled, and it pushes the current playing
    // state first.
    snapshotFlow { player.state.value.isPlaying }.collect { playing ->
        setPipControls(isPlaying = playing,
            onPlayPause = { player.togglePlayPause() }, onPrev = pipPrev, onNext = pipNext)
    }
}
