/*
 * Maps a list index to the content type of the category there, which may be null.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Category

class CategoryTypeAt(
    val contentType: (Category) -> Any?,
    val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
