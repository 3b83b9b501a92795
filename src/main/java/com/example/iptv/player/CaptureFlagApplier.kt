package com.example.iptv.player

import androidx.compose.runtime.withFrameNanos

class CaptureFlagApplier(
    private val write: (secure: Boolean) -> Unit = { setScreenSecure(it) },
) {
    // null until the first sync, so the first onCompose always writes the
    // secure flag.
    var applied: Boolean? = null
        private set

    /**
     * Secures the screen on the first sync, and whenever capture is not
     * allowed while the flag is not already applied.
     */
    fun onCompose(captureAllowed: Boolean) {
        // Once the flag is set, composing never writes again; only onSettled can drop it.
        if (applied == true) return
        // The first sync secures even when capture is allowed, so the screen starts protected and
        // is released only after it settles.
        if (applied == null || !captureAllowed) {
            applied = true
            write(true)
        }
    }

    /**
     * Drops the flag when capture is allowed and the flag is currently applied.
     */
    fun onSettled(captureAllowed: Boolean) {
        if (captureAllowed && applied == true) {
            applied = false
            write(false)
        }
    }

    /**
     * Waits two frames, then drops the flag if [stillAllowed] still reports
     * that capture is allowed.
     */
    suspend fun unsecureOncePresented(stillAllowed: () -> Boolean) {
        // Allowance is read after the wait, so a change during those two frames keeps the flag on.
        repeat(CAPTURE_SETTLE_FRAMES) { withFrameNanos { } }
        onSettled(stillAllowed())
    }
}
