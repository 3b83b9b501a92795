/*
 * Turns a per-item grid span function into the index-based form a lazy grid uses, passing the span
 * scope through unchanged.
 */
package com.example.iptv.ui.screens

private class ItemSpanAt(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // An index outside items throws, so items must match the item count the grid was given.
        return span(scope, items[index])
    }
}
