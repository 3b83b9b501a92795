package com.example.iptv

import kotlin.system.exitProcess

actual fun getPlatform(): Platform = JVMPlatform()

/** True on the desktop (JVM) build. */
actual fun isDesktopPlatform(): Boolean = true

/**
 * The desktop build is never treated as a TV.
 */
actual fun isTvPlatform(): Boolean = false

/** Display name of this platform. */
actual fun platformName(): String = "Desktop"

/**
 * Whether [deviceId] carries one of the desktop prefixes (`dsk-` or `jvm-`).
 */
actual fun oneKeyCoversBothApps(deviceId: String): Boolean = deviceId.startsWith("dsk-") || deviceId.startsWith("jvm-")

/**
 * Ends the whole JVM with status 0, so no further app code runs after this call.
 */
actual fun exitApp() {
    exitProcess(0)
}
