package com.example.iptv.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import com.example.iptv.ui.LocalIsTv
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Remember the editing state for a free-text field.
 *
 * **TV rendering** depends on [keyboard]:
 * - **null** — the device IME is the keyboard.
 * - **non-null** — the app owns its *keyboard* instead of the device IME.
 *
 * Pair with [TvTextEntry.decorationBox] synced on *both* interactionSource and
 * [TvTextEntry.wrapperInteraction].
 */
@Composable
fun rememberTvTextEntry(
    autoEdit: Boolean = false,
    keyboard: TvKeyboardSpec? = null,
): TvTextEntry {
    val isTv = LocalIsTv.current
    val focusManager = LocalFocusManager.current
    val windowInfo = LocalWindowInfo.current
    val wrapperInteraction = remember { MutableInteractionSource() }
    val wrapperFocused by wrapperInteraction.collectIsFocusedAsState()
    // On a phone or desktop a supplied keyboard is ignored and the device IME is used.
    val ownKeyboard = isTv && keyboard != null

    // With autoEdit, TV starts in device-IME editing or with its own keyboard
    // open; phones/desktop start with editing off.
    val state = remember { TvTextEntryState(autoEdit && isTv && !ownKeyboard, autoEdit && ownKeyboard) }
    val innerFocus = remember { FocusRequester() }
    val wrapperFocus = remember { FocusRequester() }
    // Only grab focus when entering edit mode.
    LaunchedEffect(state.editing) {
        // runCatching keeps a failed focus request, such as one made before the field is attached,
        // from crashing the effect.
        if (state.editing) runCatching { innerFocus.requestFocus() }
    }
    // After a close: when the device keyboard comes next, wait (up to 1 s) for
    // the window to regain focus and reopen editing on the next frame;
    // otherwise move focus back to the wrapper.
    LaunchedEffect(state.closes) {
        // closes starts at 0, so the first composition runs this effect without any close having
        // happened and must do nothing.
        if (state.closes == 0) return@LaunchedEffect
        if (state.deviceKeyboardNext) {
            // Cleared before suspending so a later close goes back to the wrapper unless the flag
            // is set again.
            state.deviceKeyboardNext = false
            withTimeoutOrNull(1_000) {
                // Suspends until the window reports focus, since the device keyboard cannot reopen
                // on an unfocused window; after 1 s the timeout yields null and editing reopens
                // anyway.
                snapshotFlow { windowInfo.isWindowFocused }.first { focused -> focused }
            }
        } else {
            wrapperFocus.requestWhenAttached()
            return@LaunchedEffect
        }
        // Waiting one frame lets the focus change settle before editing turns back on; setting it
        // in the same frame could race the window regaining focus.
        withFrameNanos {}
        state.editing = true
    }
    val spec = TvTextEntry(isTv, state, innerFocus, wrapperFocus, wrapperFocused, { focusManager.moveFocus(it) }, keyboard)
    spec.wrapperInteraction = wrapperInteraction
    return spec
}
