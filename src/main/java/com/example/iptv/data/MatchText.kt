package com.example.iptv.data

/**
 * Normalises text for keyword matching, in pure Kotlin.
 *
 * Transforms:
 *  • letters are case-folded to lower case
 *  • Arabic letter variants are folded to their canonical forms
 *  • Arabic-Indic and extended Arabic-Indic digits become ASCII digits
 *  • Arabic diacritics, tatweel, zero-width and bidi marks and the BOM are dropped
 *  • whitespace runs become a single space, never at the start or end
 */
fun normalizeForMatch(s: String): String {
    if (s.isEmpty()) return ""

    // Two-tag transform mask.
    //   FOLD_DROP — drop the char outright.
    //   FOLD_GAP  — placeholder, replaced inline by exactly one space if at
    //               least one char emitted before the next non-FOLD_GAP char.
    val sb = StringBuilder(s.length)
    var pendingSpace = false
    for (ch in s) {
        val f = foldChar(ch)
        when {
            f >= 0 -> {
                // The space is emitted lazily, only before the next kept char, and never at the
                // start, so "  a  b  " becomes "a b".
                if (pendingSpace) { if (sb.isNotEmpty()) sb.append(' '); pendingSpace = false }
                sb.append(f.toChar())
            }
            // Repeated gaps only set the flag again, so runs collapse into one space.
            f == FOLD_GAP -> pendingSpace = true
            // FOLD_DROP → silently dropped, pending gap survives the drop
        }
    }
    return sb.toString()
}

/** Convenience for hot paths that already have the normalised needle. */
fun matchesNormalizedKeyword(text: String, normalizedKeyword: String): Boolean =
    normalizedKeyword.isNotEmpty() && normalizeForMatch(text).contains(normalizedKeyword)

// Private sentinel constants for foldChar's return value.
//   FOLD_DROP — drop the input char silently.
//   FOLD_GAP  — character acts as a gap / break; exactly one space will be
//               emitted in its place between surrounding tokens (never at the
//               text margins), and consecutive FOLD_GAPs collapse to one.
private const val FOLD_DROP = -1
private const val FOLD_GAP = -2

private fun foldChar(ch: Char): Int {
    val c = ch.code
    // Fast path for ASCII.
    if (c < 128) {
        return when {
            ch in 'A'..'Z' -> c + ('a' - 'A')
            // The ASCII whitespace is tab, LF, VT, FF, CR and the space, which are all at or below
            // 0x20.
            c <= 0x20 && ch.isWhitespace() -> FOLD_GAP
            else -> c
        }
    }
    // Arabic letter variants → canonical forms.
    when (ch) {
        '\u0622', '\u0623', '\u0625', '\u0671' -> return '\u0627'.code  // alef variants → alef
        '\u0624' -> return '\u0648'.code                                // waw with hamza → waw
        '\u0626', '\u0649', '\u06CC' -> return '\u064A'.code            // yeh variants → yeh
        '\u0629' -> return '\u0647'.code                                // teh marbuta → heh
        '\u0640' -> return FOLD_DROP                                    // tatweel
        '\u06A9' -> return '\u0643'.code                                // keheh → kaf
    }
    // Checked after the variant mapping; these ranges lie outside the mapped code points, so the
    // order does not affect them.
    if (c in 0x064B..0x0655) return FOLD_DROP  // tashkeel
    if (c == 0x0670) return FOLD_DROP  // superscript alef
    if (c == 0x061C) return FOLD_DROP  // ALM
    // For example U+0663 gives '0' + 3, which is '3'.
    if (c in 0x0660..0x0669) return '0'.code + (c - 0x0660)
    if (c in 0x06F0..0x06F9) return '0'.code + (c - 0x06F0)
    // This catch-all comes after the drops and digit maps, so those take precedence within the
    // Arabic block.
    if (c in 0x0600..0x06FF) return c  // remaining Arabic — keep.

    // Invisible and directional marks are dropped, other whitespace is a
    // break, everything else is case-folded.
    when {
        c in 0x200B..0x200F -> return FOLD_DROP                              // ZWSP/ZWNJ/ZWJ/LRM/RLM
        c in 0x202A..0x202E -> return FOLD_DROP                              // bidi overrides
        c in 0x2066..0x2069 -> return FOLD_DROP                              // bidi isolates
        c == 0xFEFF -> return FOLD_DROP
        ch.isWhitespace() -> return FOLD_GAP
        else -> return Character.toLowerCase(Character.toUpperCase(ch)).code
    }
}
