package com.example.iptv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable flag telling whether screen mirroring has been requested.
 */
object ScreenMirroring {
    /**
     * Backed by Compose state, so composables reading it recompose when it changes.
     */
    var requested by mutableStateOf(false)
        private set

    /**
     * Only these two methods may change the flag, since its setter is private.
     */
    fun request() { requested = true }
    fun reset() { requested = false }
}
