/*
 * Maps a list index to the key of the category at that index.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Category

class CategoryKeyAt(
    val key: (Category) -> Any,
    val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
