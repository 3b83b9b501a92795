/*
 * Pointer handler that runs tap detection with an empty tap callback.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
private object AppShellTapGestures1 : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty callback still makes detectTapGestures track each press and release.
        detectTapGestures(onTap = {})
    }
}
