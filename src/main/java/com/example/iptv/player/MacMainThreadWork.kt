package com.example.iptv.player

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** A single unit of work to run on the macOS main thread, as a native callback. */
fun interface MacMainThreadWork : Callback {
    /**
     * context is the pointer handed back by the native side and may be null.
     */
    fun callback(context: Pointer?)
}
