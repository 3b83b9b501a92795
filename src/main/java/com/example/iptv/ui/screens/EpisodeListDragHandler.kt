/*
 * Builds one shared pointer-input handler for the episode list that detects drag gestures and
 * ignores every drag callback.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

@Suppress("EmptyMethod")
private fun emptyDragHandlerEpisodeList(): PointerInputEventHandler {
    return PointerInputEventHandler { detectDragGestures { _, _ -> } }
}

internal val EpisodeListDragHandler: PointerInputEventHandler = emptyDragHandlerEpisodeList()
