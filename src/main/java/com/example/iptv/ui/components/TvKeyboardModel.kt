package com.example.iptv.ui.components

import com.example.iptv.i18n.Language

/**
 * The pure logic of the on-screen keyboard: which rows are on which layer,
 * and how a [TvKeyAction] changes a field's text.
 *
 * No Compose anywhere in this file.
 */
internal object TvKeyboardModel {

    /**
     * Digits sit on a row of their own shared by both layers.
     */
    val DIGITS: List<String> = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")

    /** Three rows of twelve letters. */
    val ARABIC_ROWS: List<List<String>> = listOf(
        listOf("\u0627", "\u0628", "\u062a", "\u062b", "\u062c", "\u062d", "\u062e", "\u062f", "\u0630", "\u0631", "\u0632", "\u0633"),
        listOf("\u0634", "\u0635", "\u0636", "\u0637", "\u0638", "\u0639", "\u063a", "\u0641", "\u0642", "\u0643", "\u0644", "\u0645"),
        listOf("\u0646", "\u0647", "\u0648", "\u064a", "\u0629", "\u0649", "\u0621", "\u0623", "\u0625", "\u0622", "\u0624", "\u0626"),
    )

    /**
     * Ten per row, unlike the twelve Arabic letters, so the rows differ in width between layers.
     */
    val ENGLISH_ROWS: List<List<String>> = listOf(
        listOf("a", "b", "c", "d", "e", "f", "g", "h", "i", "j"),
        listOf("k", "l", "m", "n", "o", "p", "q", "r", "s", "t"),
        listOf("u", "v", "w", "x", "y", "z", "-", "'", ".", "&"),
    )

    /** The longest text the keyboard will build; presses past it are ignored. */
    const val MAX_LENGTH = 100

    /**
     * Any layer other than Arabic falls through to the English rows.
     */
    fun rows(layer: TvKeyboardLayer): List<List<String>> =
        if (layer == TvKeyboardLayer.Arabic) ARABIC_ROWS else ENGLISH_ROWS

    fun other(layer: TvKeyboardLayer): TvKeyboardLayer =
        if (layer == TvKeyboardLayer.Arabic) TvKeyboardLayer.English else TvKeyboardLayer.Arabic

    /** The glyph drawn on the switch key: what it takes the viewer to, not
     * where they stand. */
    fun toggleLabel(showing: TvKeyboardLayer): String =
        if (showing == TvKeyboardLayer.English) "\u0639" else "ABC"

    /** What a keyboard opens on: the last chosen layer, else the app
     * language's. */
    fun defaultLayer(lastChosen: TvKeyboardLayer?, uiLanguage: Language): TvKeyboardLayer =
        lastChosen ?: if (uiLanguage == Language.AR) TvKeyboardLayer.Arabic else TvKeyboardLayer.English

    /**
     * The text after [action] is pressed. Total function, never throws. Keys
     * that cannot apply, such as a space at the line's start, return [text]
     * unchanged.
     *
     * [capitalizeWords] upcases a [TvKeyAction.Insert] that begins a word.
     */
    fun apply(text: String, action: TvKeyAction, capitalizeWords: Boolean = false): String = when (action) {
        is TvKeyAction.Insert -> when {
            // Rejects the whole insert when it would overflow, so a press never yields a truncated
            // key text.
            text.length + action.text.length > MAX_LENGTH -> text
            // Only a press at the start or after whitespace is upcased; with "tv" then "a" the
            // text stays lowercase.
            capitalizeWords && (text.isEmpty() || text.last().isWhitespace()) ->
                text + action.text.uppercase()
            else -> text + action.text
        }
        // At 100 characters a space is dropped too, so the length never passes MAX_LENGTH.
        TvKeyAction.Space -> when {
            // No leading space and never two in a row.
            text.isEmpty() || text.last().isWhitespace() || text.length >= MAX_LENGTH -> text
            else -> "$text "
        }
        // Deleting from an empty field returns it unchanged rather than throwing.
        TvKeyAction.Delete -> when {
            text.isEmpty() -> text
            // Remove a whole surrogate pair, not half of it.
            text.length >= 2 && text.last().isLowSurrogate() && text[text.length - 2].isHighSurrogate() ->
                text.dropLast(2)
            else -> text.dropLast(1)
        }
        // Clear ignores the length limit and whitespace rules; it always yields an empty string.
        TvKeyAction.Clear -> ""
    }
}
