package com.example.iptv.data

/** Shared cap for the catalogue Search results. */
const val SEARCH_RESULT_CAP = 50

private fun isWordSeparator(c: Char): Boolean =
    c == ' ' || c == '-' || c == ':' || c == '.'

/**
 * Ranked, capped search by folded name, no regex. Order: names starting with
 * the query, then names where the query starts a word further in, then any
 * other substring match. Scanning stops once [limit] prefix hits are found.
 */
fun <T> rankByFoldedName(
    items: List<T>,
    foldedQuery: String,
    limit: Int = SEARCH_RESULT_CAP,
    name: (T) -> String,
): List<T> {
    if (foldedQuery.isEmpty() || limit <= 0) return emptyList()
    val prefix = ArrayList<T>()
    val word = ArrayList<T>()
    val contains = ArrayList<T>()
    // Word-boundary ranking is only meaningful for a query without separators.
    val canBeWordHit = foldedQuery.none(::isWordSeparator)
    for (item in items) {
        val n = normalizeForMatch(name(item))
        val at = n.indexOf(foldedQuery)
        when {
            at < 0 -> {}
            at == 0 -> {
                prefix += item
                // Stops the scan early because prefix hits rank first and limit of them already
                // fill the result.
                if (prefix.size >= limit) break
            }
            canBeWordHit && startsAWord(n, foldedQuery, at) -> {
                if (word.size < limit) word += item
            }
            else -> {
                if (contains.size < limit) contains += item
            }
        }
    }
    // With limit 50 and 30 prefix, 40 word and 10 contains hits, this returns 30 prefix then 20
    // word.
    return (prefix + word + contains).take(limit)
}

/**
 * True if some occurrence of `q` in `n`, starting from index `first`, begins a
 * word: at the start of `n` or right after a space, dash, colon or dot.
 */
private fun startsAWord(n: String, q: String, first: Int): Boolean {
    var at = first
    while (at >= 0) {
        if (at == 0 || isWordSeparator(n[at - 1]))
            return true
        // Searches on from the next index, so in "abab" a second hit at index 2 is also checked.
        at = n.indexOf(q, at + 1)
    }
    return false
}

/**
 * Filter [items] by folded name. A blank query returns the list unchanged.
 * [prefolded] is used only when it was built for this very list instance;
 * otherwise names are folded inline. Uses plain substring `contains` (no regex).
 */
fun <T> filterByFoldedName(
    items: List<T>,
    query: String,
    prefolded: FoldedNames<T>? = null,
    name: (T) -> String,
): List<T> {
    if (query.isBlank()) return items
    val q = normalizeForMatch(query)
    // A query made only of characters the folding removes matches nothing instead of everything.
    if (q.isEmpty()) return emptyList()
    // Identity check, not equality: an index built for an equal but different list could hold
    // stale folded names.
    if (prefolded != null && prefolded.items === items) return prefolded.filter(q)
    return items.filter { normalizeForMatch(name(it)).contains(q) }
}
