/*
 * Binds one category to the hide callback as a no-argument function.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Category

internal class HideCategoryAction(
    val hide: (Category) -> Unit,
    val cat: Category,
) : () -> Unit {
    override fun invoke() = hide(cat)
}
