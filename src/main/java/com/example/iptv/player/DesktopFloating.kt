package com.example.iptv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DesktopFloating {
    private var current by mutableStateOf<FloatingRequest?>(null)

    /** The Compose tree can observe it directly; writing it also updates the floating playback URL */
    var request: FloatingRequest?
        get() = current
        set(value) {
            current = value
            // Setting null also clears the floating playback URL, keeping both in step.
            FloatingPlayback.url = value?.url
        }
}
