package com.example.iptv

import kotlin.system.exitProcess

fun getPlatform(): Platform = JVMPlatform()

/** True on the desktop (JVM) build. */
fun isDesktopPlatform(): Boolean = true

/**
 * The desktop build is never treated as a TV.
 */
fun isTvPlatform(): Boolean = false

/** Display name of this platform. */
fun platformName(): String = "Desktop"

/**
 * Whether [deviceId] carries one of the desktop prefixes (`dsk-` or `jvm-`).
 */
fun oneKeyCoversBothApps(deviceId: String): Boolean = deviceId.startsWith("dsk-") || deviceId.startsWith("jvm-")

/**
 * Ends the whole JVM with status 0, so no further app code runs after this call.
 */
fun exitApp() {
    exitProcess(0)
}
