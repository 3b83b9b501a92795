/*
 * Submits the entered PIN through AppState, then clears the checking flag and raises the error
 * flag on rejection.
 */
package com.example.iptv.ui.screens

import com.example.iptv.state.AppState

internal suspend fun submitAccessPin(
    state: AppState,
    pin: androidx.compose.runtime.MutableState<String>,
    checking: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<Boolean>,
) {
    val ok = state.submitAccessPin(pin.value)
    checking.value = false
    if (!ok) error.value = true
}
