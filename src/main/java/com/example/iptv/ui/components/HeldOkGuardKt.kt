@file:JvmName("HeldOkGuardKt")

package com.example.iptv.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlin.time.TimeSource

/**
 * Taken once at class load; millis are relative to it, so only differences between readings have
 * meaning.
 */
private val clockOrigin = TimeSource.Monotonic.markNow()

internal fun monotonicMillis(): Long = clockOrigin.elapsedNow().inWholeMilliseconds

// App-wide guard shared by swallowHeldOk and claimHeldOk.
val appHeldOkGuard = HeldOkGuard()

/**
 * Feeds key events to the app-wide guard in the preview phase and consumes
 * those it swallows.
 */
fun Modifier.swallowHeldOk(): Modifier =
    onPreviewKeyEvent { e ->
        appHeldOkGuard.onKey(
            key = e.key,
            type = e.type,
            repeat = if (e.type == KeyEventType.KeyDown) e.autoRepeat() else null,
            canceled = if (e.type == KeyEventType.KeyUp) e.canceledRelease() else null,
        )
    }

/**
 * Wraps a long-press action so it first arms the app-wide guard; null stays
 * null.
 */
fun claimHeldOk(onLongPress: (() -> Unit)?): (() -> Unit)? =
    onLongPress?.let { action ->
        {
            // Arming happens before the action so the OK repeats still pending after the long
            // press are swallowed even if the action moves focus.
            appHeldOkGuard.arm()
            action()
        }
    }
