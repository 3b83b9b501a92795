package com.example.iptv.ui.screens

/** Maps an item index to key(items[index]). */
class LazyItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws before key is called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
