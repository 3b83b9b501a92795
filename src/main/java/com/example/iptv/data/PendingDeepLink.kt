package com.example.iptv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A deep link received but not yet handled by the UI. */
object PendingDeepLink {
    /** The pending route string, or null. */
    var route: String? by mutableStateOf(null)
}
