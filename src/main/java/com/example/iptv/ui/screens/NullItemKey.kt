/*
 * A key function that returns null for every item it is given.
 */
package com.example.iptv.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
