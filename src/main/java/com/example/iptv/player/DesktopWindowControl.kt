package com.example.iptv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Fullscreen state of the desktop window */
object DesktopWindowControl {
    /**
     * Compose state, so readers recompose when fullscreen toggles.
     */
    var fullscreen by mutableStateOf(false)
}
