package com.example.iptv.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import com.example.iptv.ui.LocalIsTv
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives a text field's edit/keyboard state on TV.
 *
 * On phone [ringed] is true and [wrapper] and [field] are plain [Modifier]s, so
 * the field behaves as an ordinary text field.
 */
class TvTextEntry internal constructor(
    private val isTv: Boolean,
    private val state: TvTextEntryState,
    private val innerFocus: FocusRequester,
    private val wrapperFocus: FocusRequester,
    private val wrapperFocused: Boolean,
    private val moveFocus: (FocusDirection) -> Boolean,
    private val keyboard: TvKeyboardSpec?,
) {
    /**
     * TV with an in-app keyboard wired: OK opens it. Otherwise OK puts the cursor
     * straight in the field.
     */
    private val ownKeyboard get() = isTv && keyboard != null

    /** Draw the focus ring? True on phone, and around a focused field on TV. */
    val ringed: Boolean get() = !isTv || wrapperFocused || state.editing || state.keyboardOpen

    /** Whether our keyboard is showing. */
    val keyboardOpen: Boolean get() = state.keyboardOpen

    /**
     * Must be assigned before wrapper is read, or reading it throws.
     */
    internal lateinit var wrapperInteraction: MutableInteractionSource

    /**
     * The focusable wrapper the field sits inside. DPAD-CENTER/Enter opens our
     * keyboard for fields that have one, and otherwise makes the field itself
     * editable ([field]).
     */
    val wrapper: Modifier
        get() = if (!isTv) Modifier else Modifier
            .focusRequester(wrapperFocus)
            .onKeyEvent { e ->
                val ok = e.key == Key.Enter || e.key == Key.DirectionCenter
                // Order matters: once editing is on, OK must reach the field itself, so the
                // wrapper passes it through before any keyboard logic runs.
                when {
                    !ok || state.editing -> false
                    !ownKeyboard -> {
                        // No keyboard of ours — go live directly on the OK *press*.
                        if (e.type == KeyEventType.KeyDown) { state.editing = true; true } else false
                    }
                    // Arm on the press and consume it.
                    e.type == KeyEventType.KeyDown -> { state.okDown = true; true }
                    // A KeyUp without a matching armed KeyDown is ignored, so a release left over
                    // from a press that focused or closed something elsewhere never reopens the
                    // keyboard.
                    e.type == KeyEventType.KeyUp && state.okDown -> {
                        // Open only on the release of a press we armed.
                        state.okDown = false
                        openKeyboard()
                        true
                    }
                    else -> false
                }
            }
            // Focus parks on the wrapper while the field itself can't take focus.
            .focusable(interactionSource = wrapperInteraction)

    /** Attach to the field's own modifier. Decides whether the cursor lands in it. */
    val field: Modifier
        get() = if (!isTv) Modifier else Modifier
            // Up/Down leave the field rather than moving a cursor — one line has nowhere to go.
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) false
                else when (e.key) {
                    // Returns whatever moveFocus reports; when there is no field above or below,
                    // the key is not consumed and falls through to the field.
                    Key.DirectionUp -> moveFocus(FocusDirection.Up)
                    Key.DirectionDown -> moveFocus(FocusDirection.Down)
                    else -> false
                }
            }
            .focusProperties { canFocus = state.editing }
            .focusRequester(innerFocus)
            .onFocusChanged { if (!it.isFocused && state.editing) state.editing = false }

    /**
     * Whether the caller needs a tap catcher ([tapToEdit]) over the field, which
     * stays unfocusable until it is being edited (see [field]).
     */
    val needsTapCatcher: Boolean get() = isTv && !state.editing

    /**
     * Modifier for the invisible catcher that starts editing on a tap: it opens the
     * in-app keyboard, or makes the field editable when there is none.
     */
    val tapToEdit: Modifier
        get() = Modifier.pointerInput(ownKeyboard) { detectTapGestures(onTap = { begin() }) }

    /**
     * Shared by the tap catcher; mirrors the OK path on the wrapper, minus the press/release
     * arming.
     */
    private fun begin() {
        if (ownKeyboard) openKeyboard() else state.editing = true
    }

    /** OK/tap path: bring up the in-app keyboard. */
    fun openKeyboard() {
        // Never opens while the field is already live, so the in-app keyboard and the field's own
        // cursor are not both active.
        if (ownKeyboard && !state.editing) state.keyboardOpen = true
    }

    /** Dismiss the in-app keyboard. */
    fun closeKeyboard() {
        // Guard keeps closes from growing on repeated or redundant close calls.
        if (!state.keyboardOpen) return
        state.keyboardOpen = false
        // Counts closes rather than storing a flag, so each dismissal is a distinct change even
        // when two happen back to back.
        state.closes++
    }

    /** Ask the surface to swap the in-app keyboard for the system IME. */
    internal fun switchToDeviceKeyboard() {
        // No-op when our keyboard is not showing, so deviceKeyboardNext is only ever set on a real
        // swap.
        if (!state.keyboardOpen) return
        // Set before closeKeyboard so the flag is already in place when keyboardOpen turns false.
        state.deviceKeyboardNext = true
        closeKeyboard()
    }

    /**
     * Renders the in-app keyboard as a popup while it is open on TV. A no-op on
     * phone, or when there is no keyboard to show.
     */
    @Composable
    fun KeyboardHost() {
        val spec = keyboard ?: return
        if (!isTv || !state.keyboardOpen) return
        // Remembered per instance so the popup gets stable callbacks instead of new function
        // references on each recomposition.
        val close = remember(this) { ::closeKeyboard }
        val switchToDevice = remember(this) { ::switchToDeviceKeyboard }
        TvKeyboardPopup(spec, onClose = close, onSwitchToDeviceKeyboard = switchToDevice)
    }
}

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
