package com.example.iptv.ui.components

import com.example.iptv.domain.Category

/** Key for an item index — the supplied key lambda applied to the item there. */
class CategoryFolderListItemKey(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the lambda is only meant to be called with indices below
     * items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
