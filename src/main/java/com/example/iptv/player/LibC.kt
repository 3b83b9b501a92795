/*
 * Binds the C library's setenv through JNA; INSTANCE loads the library lazily, on first access.
 */
package com.example.iptv.player

import com.sun.jna.Library
import com.sun.jna.Native

/** Minimal libc binding. */
internal interface LibC : Library {
    fun setenv(name: String, value: String, overwrite: Int): Int

    companion object {
        val INSTANCE: LibC by lazy { Native.load("c", LibC::class.java) }
    }
}
