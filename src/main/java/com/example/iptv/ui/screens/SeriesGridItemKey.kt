/*
 * Gives each grid index its item key by applying key to the Series stored there.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Series

internal class SeriesGridItemKey(
    private val key: (Series) -> Any,
    private val items: List<Series>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
