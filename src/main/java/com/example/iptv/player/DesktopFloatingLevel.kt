package com.example.iptv.player

import java.awt.EventQueue
import java.awt.Frame
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * Floating-window level: takes effect only on the macOS floating host.
 *
 * Records the window title for the native layer to look up the window, raises it above other apps at once,
 * then subscribes a WindowFocusListener that keeps reasserting this whenever focus is gained or lost.
 */
internal object DesktopFloatingLevel {
    private var focusListener: WindowFocusListener? = null

    fun keepAboveOtherApps(window: Frame) {
        if (!isMacFloatingHost) return
        // A blank title returns early because the title is the key used to find the window
        // natively.
        val title = window.title?.takeIf { it.isNotBlank() } ?: return
        pendingFloatingTitle = title
        // Raise once right away, then reassert once more on the event queue
        raiseFloatingWindow()
        runCatching { EventQueue.invokeLater(::raiseFloatingWindow) }

        val listener = object : WindowFocusListener {
            override fun windowGainedFocus(e: WindowEvent?) = raiseFloatingWindow()
            override fun windowLostFocus(e: WindowEvent?) = raiseFloatingWindow()
        }
        // Only the latest listener is remembered, so release removes just that one.
        focusListener = listener
        runCatching { window.addWindowFocusListener(listener) }
    }

    fun release(window: Frame) {
        focusListener?.let { listener ->
            runCatching { window.removeWindowFocusListener(listener) }
        }
        focusListener = null
        // Clearing the title ends the native lookup for this window.
        pendingFloatingTitle = null
    }
}
