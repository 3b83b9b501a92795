package com.example.iptv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.example.iptv.state.AppState

/**
 * Registers a back handler in the [AppState] while `enabled` is true.
 * The last composition to register wins; on dispose, the handler is removed
 * only if it is still its own.
 */
@Composable
fun ScreenBackHandler(state: AppState, enabled: Boolean, onBack: () -> Unit) {
    // Holds the newest onBack so the registered handler calls the current lambda without
    // re-running the effect on every recomposition.
    val latest by rememberUpdatedState(onBack)
    DisposableEffect(state, enabled) {
        // Returning true reports the back press as consumed; when disabled, nothing is registered,
        // so another composition's handler stays in place.
        val handler: (() -> Boolean)? = if (enabled) ({ latest(); true }) else null
        if (handler != null) state.screenBackHandler = handler
        onDispose {
            // Identity check: if a later composition already installed its own handler, this
            // dispose must leave it in place.
            if (state.screenBackHandler === handler) state.screenBackHandler = null
        }
    }
}
