package com.example.iptv.ui.screens

/** Default item lambda: returns null for any item. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item leaves the key unset, so items have no key of their own.
     */
    override fun invoke(item: Any?): Any? = null
}
