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
