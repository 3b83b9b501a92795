/*
 * Keeps a TV text field's editing and keyboard flags as Compose state, so changes recompose
 * readers.
 */
package com.example.iptv.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class TvTextEntryState(
    editing: Boolean,
    keyboardOpen: Boolean,
) {
    var editing by mutableStateOf(editing)
    /**
     * Plain var, not snapshot state: writes here and to deviceKeyboardNext never trigger
     * recomposition.
     */
    var okDown = false
    var keyboardOpen by mutableStateOf(keyboardOpen)
    var deviceKeyboardNext = false
    var closes by mutableIntStateOf(0)
}
