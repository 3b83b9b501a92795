/*
 * Builds one shared pointer-input handler for the channel list that runs tap detection with a
 * callback that does nothing on each tap.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

@Suppress("EmptyFunctionBlock", "unused")
private fun emptyTapHandler(): PointerInputEventHandler {
    return PointerInputEventHandler { detectTapGestures { } }
}

internal val ChannelListTapHandler: PointerInputEventHandler = emptyTapHandler()
