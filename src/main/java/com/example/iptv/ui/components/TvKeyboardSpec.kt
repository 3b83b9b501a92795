package com.example.iptv.ui.components

/**
 * What a field contributes to the keyboard: how to read its value and how to
 * write pressed keys back.
 */
class TvKeyboardSpec(
    val text: () -> String,
    val onText: (String) -> Unit,
    val hint: String = "",
    val onDone: ((String) -> Unit)? = null,
    /**
     * Presses at the start of a word are recorded upcased ([TvKeyboardModel.apply]).
     * Arabic has no case, so the flag has no effect on Arabic letters.
     * Leave it off for anything a field treats case-sensitively, a URL or an ID:
     * it rewrites the committed text, not just the keyboard.
     */
    val capitalizeWords: Boolean = false,
)
