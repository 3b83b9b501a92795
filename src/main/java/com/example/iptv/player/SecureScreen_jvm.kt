package com.example.iptv.player

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import java.awt.Window
import java.util.Locale

// Desktop capture-screen protection through JNA: Windows WDA_EXCLUDEFROMCAPTURE,
// macOS NSWindowSharingNone.
private const val WDA_NONE = 0x00
private const val WDA_MONITOR = 0x01
/**
 * Requested first; the applier retries with WDA_MONITOR if the system rejects this value.
 */
private const val WDA_EXCLUDEFROMCAPTURE = 0x11

/**
 * Pinning alone also excludes the window from capture; only when both flags are false is the
 * affinity cleared.
 */
fun windowsAffinityFor(secure: Boolean, pinned: Boolean): Int =
    if (secure || pinned) WDA_EXCLUDEFROMCAPTURE else WDA_NONE

private val osName: String = System.getProperty("os.name", "")
/**
 * Case-insensitive prefix match; the empty default when os.name is unset matches neither platform.
 */
internal val isWindows = osName.startsWith("Windows", true)
internal val isMac = osName.lowercase(Locale.ROOT).contains("mac")

private val user32: User32Capture? by lazy {
    // Any load failure yields null, so callers treat a missing user32 as "no protection available"
    // rather than throwing.
    if (!isWindows) null else runCatching { Native.load("user32", User32Capture::class.java) }.getOrNull()
}

// macOS: Objective-C runtime for [NSWindow setSharingType:].
private val objectiveC: ObjectiveCRuntime? by lazy {
    if (!isMac) null else runCatching { Native.load("objc", ObjectiveCRuntime::class.java) }.getOrNull()
}

// Main-thread dispatch for the macOS sweep: the main dispatch queue and the C dispatch_async_f
// entry point, resolved from libSystem.
private val macMainQueue: Pointer? by lazy {
    if (!isMac) null else runCatching {
        // This is the address of the main queue object itself, not a pointer read from it, which
        // is what dispatch_async_f expects.
        NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q")
    }.getOrNull()
}
private val macDispatchAsync: Function? by lazy {
    if (!isMac) null else runCatching {
        NativeLibrary.getInstance("System").getFunction("dispatch_async_f")
    }.getOrNull()
}
private const val NS_WINDOW_SHARING_NONE = 0L
private const val NS_WINDOW_SHARING_READ_ONLY = 1L

fun macSharingTypeFor(secure: Boolean): Long? = if (secure) NS_WINDOW_SHARING_NONE else null

// Upper bound on the number of windows touched by one sweep.
private const val MAC_WINDOW_SWEEP_CAP = 256L

// Applies a Windows display affinity to `window`. Returns true once the affinity is set.
// If WDA_EXCLUDEFROMCAPTURE is rejected, falls back to WDA_MONITOR.
internal fun applyWindowsAffinity(window: Window, affinity: Int): Boolean {
    val lib = user32 ?: return false
    val hwnd = runCatching {
        // An undisplayable window has no native handle yet, so no affinity can be applied and
        // false is returned.
        if (window.isDisplayable) Native.getWindowPointer(window) else null
    }.getOrNull() ?: return false
    return runCatching {
        // Short-circuit: the WDA_MONITOR retry runs only when the first call fails and the
        // requested value was WDA_EXCLUDEFROMCAPTURE.
        lib.SetWindowDisplayAffinity(hwnd, affinity) ||
            (affinity == WDA_EXCLUDEFROMCAPTURE && lib.SetWindowDisplayAffinity(hwnd, WDA_MONITOR))
    }.getOrDefault(false)
}

// Enumerates every NSWindow via [NSApplication sharedApplication].windows and applies sharingType to
// each (at most MAC_WINDOW_SWEEP_CAP). Returns true if any window was listed.
private fun sweepMacSharingTypeNow(sharingType: Long): Boolean = runCatching {
    val objc = objectiveC ?: return@runCatching false
    // Each objc_getClass/sel_registerName can return null; bail out with false.
    val pool = objc.objc_autoreleasePoolPush()
    try {
        val nsApplication = objc.objc_getClass("NSApplication") ?: return@runCatching false
        val sharedApplication = objc.sel_registerName("sharedApplication") ?: return@runCatching false
        val app = objc.objc_msgSend(nsApplication, sharedApplication) ?: return@runCatching false
        val windows = objc.sel_registerName("windows") ?: return@runCatching false
        val count = objc.sel_registerName("count") ?: return@runCatching false
        val objectAtIndex = objc.sel_registerName("objectAtIndex:") ?: return@runCatching false
        val setSharingType = objc.sel_registerName("setSharingType:") ?: return@runCatching false

        val list = objc.objc_msgSend(app, windows) ?: return@runCatching false
        val rawCount = Pointer.nativeValue(objc.objc_msgSend(list, count))
        // A negative count becomes 0 and anything above 256 is cut to 256, so for example 300
        // windows update only the first 256.
        val n = rawCount.coerceIn(0L, MAC_WINDOW_SWEEP_CAP)
        var i = 0L
        while (i < n) {
            // The index goes out as a native long to match the NSUInteger argument of
            // objectAtIndex:.
            val win = objc.objc_msgSend(list, objectAtIndex, NativeLong(i))
            if (win != null) {
                objc.objc_msgSend(win, setSharingType, NativeLong(sharingType))
            }
            i++
        }
        n > 0L
    } finally {
        if (pool != null) objc.objc_autoreleasePoolPop(pool)
    }
}.getOrDefault(false)

// Sharing type for the next main-thread sweep; the latest request wins.
@Volatile
private var pendingMacSharingType: Long = NS_WINDOW_SHARING_NONE

// Held for the app lifetime so the native callback handed to dispatch_async_f stays reachable.
private val macSweepWork = object : MacMainThreadWork {
    override fun callback(context: Pointer?) {
        // Reads the volatile field at run time, so several queued sweeps all apply the most recent
        // request.
        sweepMacSharingTypeNow(pendingMacSharingType)
    }
}

// Records the requested sharing type and runs the sweep on the macOS main thread via dispatch_async_f.
internal fun sweepMacSharingType(sharingType: Long) {
    // Stored before dispatch so a sweep already queued picks up this value too.
    pendingMacSharingType = sharingType
    val q = macMainQueue ?: return
    val da = macDispatchAsync ?: return
    runCatching {
        // Null context, since the callback reads the pending value instead; dispatch failures are
        // swallowed.
        da.invokeVoid(arrayOf<Any?>(q, Pointer.NULL, macSweepWork))
    }
}

/**
 * Records the flag first so that applyAll sees the new state.
 */
fun setScreenSecure(secure: Boolean) {
    DesktopCaptureShield.secure = secure
    DesktopCaptureShield.applyAll()
}
