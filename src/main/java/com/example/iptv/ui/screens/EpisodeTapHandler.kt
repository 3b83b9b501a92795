/*
 * A stateless pointer-input handler object: each pointer input scope it runs in waits for taps
 * through detectTapGestures and then ignores them.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object EpisodeTapHandler : PointerInputEventHandler {
    // Consume taps with a no-op handler.
    override suspend fun PointerInputScope.invoke() { detectTapGestures(onTap = {}) }
}
