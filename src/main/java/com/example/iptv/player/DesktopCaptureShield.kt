package com.example.iptv.player

import java.awt.EventQueue
import java.awt.Window
import java.util.concurrent.CopyOnWriteArrayList

object DesktopCaptureShield {
    /**
     * Copy-on-write lists let applyAll iterate while protect or release change them.
     */
    private val registered = CopyOnWriteArrayList<Window>()

    // Windows that get the capture-exclusion flag regardless of [secure].
    private val pinned = CopyOnWriteArrayList<Window>()

    /** App-wide screen-protection posture. */
    var secure: Boolean = true

    /**
     * Tracks [window] and applies the current state. [always] pins the
     * capture-exclusion flag independently of the app-wide posture.
     */
    fun protect(
        window: Window,
        always: Boolean = false,
    ) {
        // Pin before registering so the immediate applyAll already sees the window as pinned.
        if (always) pinned.addIfAbsent(window)
        registered.addIfAbsent(window)
        applyAll()
        // Re-apply on the next AWT event-queue pump so native peers created
        // after this call get the flag too.
        runCatching { EventQueue.invokeLater { applyAll() } }
    }

    /** Stops tracking a closed window. */
    fun release(window: Window) {
        registered.remove(window)
        val wasPinned = pinned.remove(window)
        // Pinned windows keep their affinity; only unpinned ones are reset to none.
        if (isWindows && !wasPinned) {
            // Reset the display affinity of an unpinned window to none.
            applyWindowsAffinity(window, 0)
        }
    }

    /**
     * Re-applies the current posture to every tracked window. On Windows each
     * window gets [windowsAffinityFor] its pinned state; on macOS the sharing
     * type for the posture is swept over the app's windows.
     */
    fun applyAll() {
        when {
            isWindows -> {
                // Read the posture once so every window in this sweep gets the same value.
                val surfaceProtected = secure
                registered.forEach { window ->
                    applyWindowsAffinity(window, windowsAffinityFor(surfaceProtected, window in pinned))
                }
            }
            // A null sharing type means nothing is swept on macOS.
            isMac -> macSharingTypeFor(secure)?.let { sweepMacSharingType(it) }
        }
    }
}
