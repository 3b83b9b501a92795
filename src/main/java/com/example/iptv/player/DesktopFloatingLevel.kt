package com.example.iptv.player

import java.awt.EventQueue
import java.awt.Frame
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * 浮窗图层：仅在 macOS 浮窗宿主上生效。
 *
 * 记下窗口标题供原生层查找对应窗口，立即把它抬到其他应用之上，
 * 再订阅 WindowFocusListener，在获得或失去焦点时持续重申。
 */
internal object DesktopFloatingLevel {
    private var focusListener: WindowFocusListener? = null

    fun keepAboveOtherApps(window: Frame) {
        if (!isMacFloatingHost) return
        // A blank title returns early because the title is the key used to find the window
        // natively.
        val title = window.title?.takeIf { it.isNotBlank() } ?: return
        pendingFloatingTitle = title
        // 立即抬升一次，再在事件队列中重申一次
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
