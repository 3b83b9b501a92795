package com.example.iptv.ui.components

// Editing actions an on-screen TV keyboard key can apply to a text field.
sealed interface TvKeyAction {
    data class Insert(val text: String) : TvKeyAction
    /**
     * Space and Delete carry no payload, so singletons suffice; Insert holds the text to add.
     */
    data object Space : TvKeyAction
    data object Delete : TvKeyAction
    data object Clear : TvKeyAction
}
