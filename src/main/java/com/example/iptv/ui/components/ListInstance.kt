package com.example.iptv.ui.components

// Compares lists by reference identity, not by content.
class ListInstance(private val list: List<*>) {
    override fun equals(other: Any?): Boolean = other is ListInstance && other.list === list
    /**
     * A constant hash stays consistent with identity equality, though every instance shares one
     * bucket.
     */
    override fun hashCode(): Int = 0
}
