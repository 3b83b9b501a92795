package com.example.iptv.player

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import java.awt.Rectangle
import java.awt.Window

/**
 * Windows-only borderless fullscreen: strips WS_CAPTION and WS_THICKFRAME from the
 * window style and stretches the window over its monitor.
 *
 * Every failure (non-Windows, JNA missing, window without HWND yet) makes [enter]
 * return false without keeping any saved state.
 */
object WindowsBorderlessFullscreen {

    private const val GWL_STYLE = -16
    private const val WS_BORDER = 0x00800000
    private const val WS_DLGFRAME = 0x00400000
    private const val WS_CAPTION = WS_BORDER or WS_DLGFRAME // 0x00C00000
    private const val WS_THICKFRAME = 0x00040000 // resize border
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_FRAMECHANGED = 0x0020
    private const val SWP_NOOWNERZORDER = 0x0200

    private val isWindows = System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)

    // Bound only on Windows; null when JNA cannot load user32.
    private val user32: User32Frame? by lazy {
        if (!isWindows) null else runCatching {
            Native.load("user32", User32Frame::class.java)
        }.getOrNull()
    }

    private var savedStyle: Int? = null
    private var savedBounds: Rectangle? = null

    private interface User32Frame : StdCallLibrary {
        fun GetWindowLongW(hWnd: Pointer, nIndex: Int): Int
        fun SetWindowLongW(hWnd: Pointer, nIndex: Int, dwNewLong: Int): Int
        fun SetWindowPos(
            hWnd: Pointer,
            hWndInsertAfter: Pointer?,
            x: Int,
            y: Int,
            cx: Int,
            cy: Int,
            uFlags: Int
        ): Boolean
    }

    private fun handle(window: Window): Pointer? =
        runCatching { if (window.isDisplayable) Native.getWindowPointer(window) else null }
            .getOrNull()

    val active: Boolean get() = savedStyle != null

    /**
     * Removes the window decoration and resizes the window to its monitor's bounds.
     * Calling again while active does nothing and returns true.
     * Returns false when the borderless style could not be applied; nothing is saved
     * then and [exit] is a no-op.
     */
    fun enter(window: Window): Boolean {
        // When already active this returns true; on non-Windows active is always false.
        if (!isWindows || active) return active
        val u = user32 ?: return false
        val hwnd = handle(window) ?: return false
        return runCatching {
            val style = u.GetWindowLongW(hwnd, GWL_STYLE)
            // A zero style means GetWindowLongW failed; either way nothing is saved, so exit stays
            // a no-op.
            if (style == 0 || (style and WS_CAPTION) == 0) {
                // Window has no caption to remove (e.g. already undecorated).
                return false
            }
            val monitor = window.graphicsConfiguration?.bounds ?: return@runCatching false

            // Remember the original style and bounds for exit().
            savedStyle = style
            savedBounds = window.bounds

            // Clears only the caption and resize-border bits; every other style bit is kept so
            // exit can restore the exact value.
            u.SetWindowLongW(hwnd, GWL_STYLE, style and WS_CAPTION.inv() and WS_THICKFRAME.inv())
            // Windows caches the frame; SWP_FRAMECHANGED makes it recompute the non-client area,
            // and the other flags keep position, size and z-order unchanged.
            u.SetWindowPos(
                hwnd,
                null,
                0,
                0,
                0,
                0,
                SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_FRAMECHANGED or SWP_NOOWNERZORDER
            )
            // Sizing through AWT after the style change keeps the window's stored bounds in step
            // with the monitor rectangle.
            window.bounds = monitor
            true
        }.getOrElse {
            savedStyle = null
            savedBounds = null
            false
        }
    }

    /** Restores the saved window style and placement. No-op when not [active]. */
    fun exit(window: Window) {
        val style = savedStyle ?: return
        val bounds = savedBounds
        // State is cleared before the native calls, so a missing HWND or a failure still leaves
        // the object inactive.
        savedStyle = null
        savedBounds = null

        val u = user32 ?: return
        val hwnd = handle(window) ?: return
        runCatching {
            u.SetWindowLongW(hwnd, GWL_STYLE, style)
            u.SetWindowPos(
                hwnd,
                null,
                0,
                0,
                0,
                0,
                SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_FRAMECHANGED or SWP_NOOWNERZORDER
            )
            // Bounds are restored after the frame is back, so the size includes the restored
            // caption and border.
            if (bounds != null) window.bounds = bounds
        }
    }
}
