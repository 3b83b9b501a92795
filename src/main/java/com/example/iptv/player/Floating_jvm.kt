package com.example.iptv.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun FloatingWindowLifecycle(content: @Composable () -> Unit) {
    // Remembered so recompositions keep one owner; a new owner each pass would restart lifecycle
    // observers in content.
    val owner = remember {
        object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply {
                // Set to RESUMED at once and never lowered, so lifecycle-aware content inside
                // always sees an active host.
                currentState = Lifecycle.State.RESUMED
            }
        }
    }
    CompositionLocalProvider(LocalLifecycleOwner provides owner) { content() }
}

@Composable
fun rememberFloatingLauncher(): FloatingLauncher? = remember {
    object : FloatingLauncher {
        /**
         * True tells callers the host screen should be popped once the request is handed off.
         */
        override val popsHostScreen: Boolean get() = true
        override fun open(url: String, title: String, isLive: Boolean, positionMs: Long) {
            // positionMs is not passed on, so the request carries only url, title and isLive.
            DesktopFloating.request = FloatingRequest(url, title, isLive)
        }
    }
}

fun closeFloatingWindow() {
    // A null request is how the close is signalled.
    DesktopFloating.request = null
}

/** No floating window on desktop, so there's no dismissal to observe. */
@Composable
fun OnFloatingDismissed(onDismissed: () -> Unit) {
}

fun markVideoActive(active: Boolean) {
    // No-op on desktop.
}

@Composable
fun isInFloatingMode(): Boolean = false

fun setImmersiveMode(enabled: Boolean) {
    // No-op: there's no system status/navigation bar on desktop.
}

fun setLandscapeLock(enabled: Boolean) {
    // No-op: orientation is an Android device concept.
}

/** Desktop has no PiP controls surface. */
fun setPipControls(
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onPrev: (() -> Unit)?,
    onNext: (() -> Unit)?,
) {
    // Unused on desktop.
}

/**
 * Unlike the no-ops above, this one acts on the main window.
 */
fun setAppFullscreen(enabled: Boolean) {
    // Real window fullscreen for the main window.
    DesktopWindowControl.fullscreen = enabled
}
