package com.example.iptv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared desktop playback state: the current stream URL and the retained Player engine.
 */
object FloatingPlayback {
    /**
     * Compose state, so any composable reading the URL or engine recomposes when it changes.
     */
    var url: String? by mutableStateOf(null)
    var engine: Player? by mutableStateOf(null)
}
