package com.example.iptv.data

/**
 * Pre-folded search index for an in-memory name list. The names are folded
 * with `normalizeForMatch` once, when the index is built, so a query only does
 * a plain substring contains per item.
 */
class FoldedNames<T>(val items: List<T>, name: (T) -> String) {
    /**
     * Built once, in the same order as items, so folded[i] always belongs to items[i].
     */
    private val folded = items.map { normalizeForMatch(name(it)) }
    /** Substring (plain `contains`, no regex) match against the pre-folded names.
     *  [foldedQuery] must already be `normalizeForMatch`'d by the caller. */
    fun filter(foldedQuery: String): List<T> =
        if (foldedQuery.isEmpty()) emptyList()
        else items.filterIndexed { i, _ -> folded[i].contains(foldedQuery) }
}
