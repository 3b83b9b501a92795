package com.example.iptv.ui.components

import com.example.iptv.domain.Category

/** Content-type for an item index — the supplied lambda applied to the item there. */
class CategoryFolderListItemContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key: it must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
