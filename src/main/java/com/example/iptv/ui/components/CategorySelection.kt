/*
 * Represents exactly one selected category: one of four fixed choices, or a specific category
 * identified by id and name.
 */
package com.example.iptv.ui.components

/** The single-select category choice. */
sealed interface CategorySelection {
    data object All : CategorySelection
    data object Favorites : CategorySelection
    data object ContinueWatching : CategorySelection
    data object Watched : CategorySelection
    data class Of(val id: String, val name: String) : CategorySelection
}
