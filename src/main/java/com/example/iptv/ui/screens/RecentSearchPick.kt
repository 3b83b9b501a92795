package com.example.iptv.ui.screens

/** Click handler that re-runs that recent query. */
internal class RecentSearchPick(
    private val onPick: (String) -> Unit,
    private val q: String,
) : (() -> Unit) {
    /**
     * Passes the query captured at construction, so every click on this row sends the same string
     * regardless of later state.
     */
    override fun invoke() {
        onPick(q)
    }
}
