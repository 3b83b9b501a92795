package com.example.iptv.player

import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

// JNA binding to user32!SetWindowDisplayAffinity. Windows only.
interface User32Capture : StdCallLibrary {
    /**
     * Returns false when the system rejects the affinity.
     */
    fun SetWindowDisplayAffinity(hWnd: Pointer, dwAffinity: Int): Boolean
}
