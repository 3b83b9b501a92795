package com.example.iptv.ui.components

import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the first key of the popup keyboard once that key is attached. */
internal suspend fun requestFirstKeyFocus(firstKey: FocusRequester) {
    // Suspends until the key is in the layout, so calling this before the popup composes still
    // lands focus on it.
    firstKey.requestWhenAttached()
}
