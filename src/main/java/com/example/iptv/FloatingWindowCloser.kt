package com.example.iptv

import com.example.iptv.player.closeFloatingWindow

/**
 * Closes the floating window when floating playback is not allowed.
 */
internal suspend fun closeFloatingWindowIfDisallowed(floatingAllowed: Boolean) {
    // Does nothing when floating is allowed; an already open window stays.
    if (!floatingAllowed) closeFloatingWindow()
}
