/*
 * Binds Objective-C runtime calls through JNA: class and selector lookup, message sends with zero
 * or one NativeLong argument, and autorelease pool push/pop.
 */
package com.example.iptv.player

import com.sun.jna.Library
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

internal interface FloatingLevelObjc : Library {
    /**
     * Yields null when no class is registered under that name.
     */
    fun objc_getClass(name: String): Pointer?
    fun sel_registerName(name: String): Pointer?
    fun objc_msgSend(receiver: Pointer, selector: Pointer): Pointer?
    fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: NativeLong): Pointer?
    fun objc_autoreleasePoolPush(): Pointer?
    fun objc_autoreleasePoolPop(pool: Pointer)
}
