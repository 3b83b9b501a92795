/*
 * Pointer handler that runs tap detection but ignores every tap.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object AppShellTapGestures2 : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Suspends for as long as the pointer input scope is active.
        detectTapGestures(onTap = {})
    }
}
