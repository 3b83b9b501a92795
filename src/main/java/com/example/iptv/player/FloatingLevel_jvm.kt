/*
 * Lifts this app's macOS windows whose title matches pendingFloatingTitle from floating to status
 * level, and lets them join every Space and sit beside full-screen apps. raiseFloatingWindow posts
 * macRaiseWork to the main dispatch queue through JNA. The callback then reads the volatile title
 * and calls raiseFloatingWindowNow, which walks NSApplication's window list with objc_msgSend.
 * Each native handle loads lazily and resolves to null off macOS or on load failure, so every call
 * then quietly does nothing. Callers set pendingFloatingTitle before calling raiseFloatingWindow.
 */
package com.example.iptv.player

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

/**
 * A missing os.name property falls back to an empty string, which yields false.
 */
internal val isMacFloatingHost: Boolean =
    System.getProperty("os.name", "").lowercase().contains("mac")

// Title of the window to raise; read on the main queue by macRaiseWork.
@Volatile
internal var pendingFloatingTitle: String? = null

// JNA stubs, lazily loaded only on macOS. dispatch_main_q is a global variable, so its
// address is taken via getGlobalVariableAddress; dispatch_async_f is a plain C function.
private val floatingObjc: FloatingLevelObjc? by lazy {
    if (!isMacFloatingHost) null else runCatching { Native.load("objc", FloatingLevelObjc::class.java) }.getOrNull()
}
private val floatingMainQueue: Pointer? by lazy {
    if (!isMacFloatingHost) null else runCatching {
        NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q")
    }.getOrNull()
}
private val floatingDispatchAsync: Function? by lazy {
    if (!isMacFloatingHost) null else runCatching {
        NativeLibrary.getInstance("System").getFunction("dispatch_async_f")
    }.getOrNull()
}

// AppKit window level and collection behavior constants.
private const val NS_FLOATING_WINDOW_LEVEL = 3L
private const val NS_STATUS_WINDOW_LEVEL = 25L
private const val NS_COLLECTION_CAN_JOIN_ALL_SPACES = 1L
private const val NS_COLLECTION_FULL_SCREEN_PRIMARY = 1L shl 7
private const val NS_COLLECTION_FULL_SCREEN_AUXILIARY = 1L shl 8
private const val NS_COLLECTION_FULL_SCREEN_NONE = 1L shl 9
private const val MAC_WINDOW_SCAN_CAP = 256L

internal fun raiseFloatingWindow() {
    val queue = floatingMainQueue ?: return
    val fn = floatingDispatchAsync ?: return
    // The dispatch is asynchronous, so this returns before any window is touched, and runCatching
    // swallows native call failures.
    runCatching { fn.invokeVoid(arrayOf(queue, Pointer.NULL, macRaiseWork)) }
}

// AppKit-touching work. MUST run on the main queue (dispatched by raiseFloatingWindow).
private val macRaiseWork = object : MacFloatingLevelWork {
    override fun callback(context: Pointer?) {
        // The title is read when the block runs, not when it was queued, so a later write wins.
        val title = pendingFloatingTitle ?: return
        raiseFloatingWindowNow(title)
    }
}

private fun raiseFloatingWindowNow(title: String): Boolean {
    // Every early `return false` inside the inlined runCatching leaves the whole function, but the
    // finally below still pops the pool.
    return runCatching {
        val objc = floatingObjc ?: return false
        // The pool collects autoreleased objects such as the window array and title strings, and
        // it is popped on every exit path.
        val pool = objc.objc_autoreleasePoolPush()
        try {
            val nsAppCls = objc.objc_getClass("NSApplication") ?: return false
            val sharedSel = objc.sel_registerName("sharedApplication") ?: return false
            val app = objc.objc_msgSend(nsAppCls, sharedSel) ?: return false
            val windowsSel = objc.sel_registerName("windows") ?: return false
            val countSel = objc.sel_registerName("count") ?: return false
            val idxSel = objc.sel_registerName("objectAtIndex:") ?: return false
            val titleSel = objc.sel_registerName("title") ?: return false
            val utf8Sel = objc.sel_registerName("UTF8String") ?: return false
            val levelSel = objc.sel_registerName("level") ?: return false
            val setLevelSel = objc.sel_registerName("setLevel:") ?: return false
            val cbSel = objc.sel_registerName("collectionBehavior") ?: return false
            val setCbSel = objc.sel_registerName("setCollectionBehavior:") ?: return false

            val windows = objc.objc_msgSend(app, windowsSel) ?: return false
            // count comes back as a pointer-sized integer, and the clamp bounds the scan, so 300
            // windows means only the first 256 are checked.
            val count = Pointer.nativeValue(objc.objc_msgSend(windows, countSel)).coerceIn(0, MAC_WINDOW_SCAN_CAP)
            var raised = false
            for (i in 0 until count) {
                val w = objc.objc_msgSend(windows, idxSel, NativeLong(i)) ?: continue
                // An untitled window yields null, which never equals the non-null title, so it is
                // skipped.
                if (nsWindowTitle(objc, w, titleSel, utf8Sel) != title) continue
                // Only touch matching windows that are already at floating or status level.
                val curLevel = Pointer.nativeValue(objc.objc_msgSend(w, levelSel))
                // Windows at normal level 0 are left alone even if their titles match.
                if (curLevel != NS_FLOATING_WINDOW_LEVEL && curLevel != NS_STATUS_WINDOW_LEVEL) continue

                val cb = Pointer.nativeValue(objc.objc_msgSend(w, cbSel))
                // Example: cb = 128 (full-screen primary) gives (128 or 1 or 256) with bits 128
                // and 512 cleared, which is 257.
                val newCb = (cb or NS_COLLECTION_CAN_JOIN_ALL_SPACES or NS_COLLECTION_FULL_SCREEN_AUXILIARY) and
                    NS_COLLECTION_FULL_SCREEN_PRIMARY.inv() and NS_COLLECTION_FULL_SCREEN_NONE.inv()
                if (curLevel != NS_STATUS_WINDOW_LEVEL) {
                    objc.objc_msgSend(w, setLevelSel, NativeLong(NS_STATUS_WINDOW_LEVEL))
                }
                // The setter is sent only when the behavior actually changes.
                if (cb != newCb) objc.objc_msgSend(w, setCbSel, NativeLong(newCb))
                // Already-correct windows still count as raised.
                raised = true
            }
            raised
        } finally {
            pool?.let { objc.objc_autoreleasePoolPop(it) }
        }
    }.getOrDefault(false)
}

private fun nsWindowTitle(objc: FloatingLevelObjc, w: Pointer, titleSel: Pointer, utf8Sel: Pointer): String? {
    val nsString = objc.objc_msgSend(w, titleSel) ?: return null
    val bytes = objc.objc_msgSend(nsString, utf8Sel) ?: return null
    // UTF8String returns a NUL-terminated C string, which is read from offset 0.
    return runCatching { bytes.getString(0, "UTF-8") }.getOrNull()
}
