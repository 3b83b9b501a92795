/*
 * Converts a per-Series span rule into the index-based form a lazy grid expects, passing the span
 * scope through unchanged.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.iptv.domain.Series

private class SeriesGridItemSpan(
    private val span: (LazyGridItemSpanScope, Series) -> GridItemSpan,
    private val items: List<Series>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Throws for any index outside items.
     */
    override fun invoke(lazyScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(lazyScope, items[index])
    }
}
