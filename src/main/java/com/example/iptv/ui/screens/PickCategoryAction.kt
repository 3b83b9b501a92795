/*
 * Binds one category to the pick callback as a no-argument function.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Category

internal class PickCategoryAction(
    val onPick: (Category) -> Unit,
    val cat: Category,
) : () -> Unit {
    override fun invoke() = onPick(cat)
}
