/*
 * Gives each grid index its content type by applying contentType to the Series stored there.
 */
package com.example.iptv.ui.screens

import com.example.iptv.domain.Series

internal class SeriesGridContentType(
    private val contentType: (Series) -> Any?,
    private val items: List<Series>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
