package com.example.iptv.ui.screens

/** Click handler that removes that recent query. */
internal class RecentSearchRemove(
    private val onRemove: (String) -> Unit,
    private val q: String,
) : (() -> Unit) {
    /**
     * Removes exactly the captured query, so a row cannot delete a different entry even if the
     * list has changed since it was built.
     */
    override fun invoke() {
        onRemove(q)
    }
}
