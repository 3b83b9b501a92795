package com.example.iptv.player

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** Native callback for work that adjusts the macOS floating window level. */
fun interface MacFloatingLevelWork : Callback {
    /**
     * context is the pointer handed back by the native side and may be null.
     */
    fun callback(context: Pointer?)
}
