package com.example.iptv.player.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Left/right arrow handling for the player: consumes both arrow keys, but only a
 * KeyDown event calls [nudge].
 */
internal class SeekKeyHandler(
    private val nudge: (forward: Boolean) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Any other key returns false so it can reach other handlers.
        val forward = when (event.key) {
            Key.DirectionRight -> true
            Key.DirectionLeft -> false
            else -> return false
        }

        // Consume other event types (e.g. KeyUp) without seeking.
        if (event.type == KeyEventType.KeyDown) {
            nudge(forward)
        }
        // Returning true for KeyUp too stops the arrow's release from moving focus elsewhere.
        return true
    }
}
