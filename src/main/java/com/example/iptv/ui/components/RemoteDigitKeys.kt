package com.example.iptv.ui.components

import androidx.compose.ui.input.key.KeyEventType

/**
 * Turns numeric remote key events into digits and remembers which of those
 * keys are currently held down.
 *
 * A digit is never inserted on key *down*, so holding a key (and the
 * auto-repeat that comes with it) doesn't insert it over and over. The digit
 * is inserted exactly once, on the KeyUp event instead, and only for a key
 * recorded in [held], so a KeyUp without a matching KeyDown is ignored.
 */
class RemoteDigitKeys {
    /**
     * Insertion order is kept, though only membership is read; a key stays here until its KeyUp
     * arrives.
     */
    private val held = LinkedHashSet<androidx.compose.ui.input.key.Key>()

    /** Returns whether [key]/[type] was a numeric remote key at all (so the caller can
     *  consume the event); calls [insert] with the digit string on a completed press. */
    fun onKeyEvent(
        key: androidx.compose.ui.input.key.Key,
        type: KeyEventType,
        insert: (String) -> Unit,
    ): Boolean {
        // Non-digit keys return false untouched so the caller can let them propagate.
        val digit = remoteDigit(key) ?: return false
        when (type) {
            KeyEventType.KeyDown -> held.add(key)
            // Set removal reports whether this key was held, which makes each press insert at most
            // once.
            KeyEventType.KeyUp -> if (held.remove(key)) insert(digit)
            else -> Unit
        }
        return true
    }
}

/** The digit a number key (top row or numeric pad) stands for, or null for any other key. */
fun remoteDigit(key: androidx.compose.ui.input.key.Key): String? = when (key) {
    androidx.compose.ui.input.key.Key.Zero, androidx.compose.ui.input.key.Key.NumPad0 -> "0"
    androidx.compose.ui.input.key.Key.One, androidx.compose.ui.input.key.Key.NumPad1 -> "1"
    androidx.compose.ui.input.key.Key.Two, androidx.compose.ui.input.key.Key.NumPad2 -> "2"
    androidx.compose.ui.input.key.Key.Three, androidx.compose.ui.input.key.Key.NumPad3 -> "3"
    androidx.compose.ui.input.key.Key.Four, androidx.compose.ui.input.key.Key.NumPad4 -> "4"
    androidx.compose.ui.input.key.Key.Five, androidx.compose.ui.input.key.Key.NumPad5 -> "5"
    androidx.compose.ui.input.key.Key.Six, androidx.compose.ui.input.key.Key.NumPad6 -> "6"
    androidx.compose.ui.input.key.Key.Seven, androidx.compose.ui.input.key.Key.NumPad7 -> "7"
    androidx.compose.ui.input.key.Key.Eight, androidx.compose.ui.input.key.Key.NumPad8 -> "8"
    androidx.compose.ui.input.key.Key.Nine, androidx.compose.ui.input.key.Key.NumPad9 -> "9"
    else -> null
}
