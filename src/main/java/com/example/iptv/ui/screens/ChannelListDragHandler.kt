/*
 * Builds one shared pointer-input handler for the channel list that detects drag gestures and
 * ignores every drag callback.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val ChannelListDragHandler: PointerInputEventHandler = emptyDragHandler()

@Suppress("EmptyMethod")
private fun emptyDragHandler(): PointerInputEventHandler {
    return PointerInputEventHandler { detectDragGestures { _, _ -> } }
}
