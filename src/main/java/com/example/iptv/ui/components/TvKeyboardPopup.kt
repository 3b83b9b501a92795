/*
 * Draws an on-screen keyboard for TV remotes in a focusable popup docked at the window bottom.
 * Each key becomes a TvKeyAction, which TvKeyboardModel.apply combines with the field's current
 * text from spec.text(); the result goes back through spec.onText, so the field owns the text, not
 * the popup. The letter layer lives in local state and is copied to TvKeyboardMemory on every
 * toggle. Focus goes to the first digit key on open, and remote digits and Back are caught by the
 * container's preview handler before the keys.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.example.iptv.i18n.LocalLanguage
import com.example.iptv.theme.NasaColors

/** The glyph on a keyboard key, in the colour the key passes for its state. */
@Composable
internal fun KeyLabel(text: String, color: Color, fontSize: TextUnit) {
    // A single-line SemiBold glyph, used by the action keys that have text labels.
    Text(text, color = color, fontSize = fontSize, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/**
 * The in-app TV keyboard, docked to the window bottom: the field's current text, a digit row, the
 * letter rows of the current layer and an action row. Keys write through [spec]; the remote's
 * number keys type digits; Back closes it.
 */
@Composable
internal fun TvKeyboardPopup(
    spec: TvKeyboardSpec,
    onClose: () -> Unit,
    onSwitchToDeviceKeyboard: () -> Unit,
) {
    val uiLanguage = LocalLanguage.current
    // The starting layer comes from the last remembered layer and the UI language. remember has no
    // keys, so it is computed once per popup.
    var layer by remember { mutableStateOf(TvKeyboardModel.defaultLayer(TvKeyboardMemory.lastLayer, uiLanguage)) }
    val firstKey = remember { FocusRequester() }
    // One RemoteDigitKeys for the life of the popup; it hands recognised digits to the lambda
    // given with each event.
    val digits = remember { RemoteDigitKeys() }
    // spec.text() is read at press time rather than captured, so consecutive presses build on each
    // other's result.
    val press: (TvKeyAction) -> Unit = { spec.onText(TvKeyboardModel.apply(spec.text(), it, spec.capitalizeWords)) }
    // Runs once, when the popup enters composition.
    LaunchedEffect(Unit) { requestFirstKeyFocus(firstKey) }
    // focusable = true lets the popup receive remote key events; onDismissRequest sends dismissals
    // to onClose.
    Popup(
        popupPositionProvider = DockedToWindowBottom,
        onDismissRequest = onClose,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier
                .padding(bottom = 16.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
                .onPreviewKeyEvent { e ->
                    when {
                        // When RemoteDigitKeys reports the event as handled, its digit is typed
                        // and the event is consumed.
                        digits.onKeyEvent(e.key, e.type) { d -> press(TvKeyAction.Insert(d)) } -> true
                        // Back and Escape are consumed on both key down and key up so neither
                        // reaches other handlers; the popup closes only on key up.
                        e.key == Key.Back || e.key == Key.Escape -> {
                            if (e.type == KeyEventType.KeyUp) onClose()
                            true
                        }
                        else -> false
                    }
                }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty hint takes no space.
            if (spec.hint.isNotEmpty()) Text(spec.hint, color = NasaColors.text2, fontSize = 12.sp)
            // The width is held between 240dp and 560dp, so the text line neither collapses for
            // short text nor widens the popup past 560dp.
            Text(
                spec.text(),
                color = NasaColors.text0,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(min = 240.dp, max = 560.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first digit key is bound to firstKey, which is the target of the
                // initial focus request.
                TvKeyboardModel.DIGITS.forEachIndexed { i, d ->
                    KeyboardKey(
                        digitKeyLabel(d), KeyTone.Letter,
                        if (i == 0) Modifier.focusRequester(firstKey) else Modifier,
                    ) { press(TvKeyAction.Insert(d)) }
                }
            }
            // The letter rows depend on layer, so flipping the toggle recomposes them.
            TvKeyboardModel.rows(layer).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The flag passed to letterKeyLabel is true only on the Arabic layer.
                    row.forEach { letter ->
                        KeyboardKey(letterKeyLabel(letter, layer == TvKeyboardLayer.Arabic), KeyTone.Letter) {
                            press(TvKeyAction.Insert(letter))
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The toggle writes both the local state, which redraws the keys, and
                // TvKeyboardMemory, which the next popup starts from.
                KeyboardKey({ KeyLabel(TvKeyboardModel.toggleLabel(layer), it, 16.sp) }, KeyTone.Action) {
                    layer = TvKeyboardModel.other(layer)
                    TvKeyboardMemory.lastLayer = layer
                }
                // The space bar is fixed at 120dp wide; the other keys take the 44dp minimum or
                // the width of their label.
                KeyboardKey({ KeyLabel("␣", it, 18.sp) }, KeyTone.Action, Modifier.width(120.dp)) { press(TvKeyAction.Space) }
                KeyboardKey({ Icon(Icons.AutoMirrored.Filled.Backspace, "Delete", tint = it) }, KeyTone.Action) {
                    press(TvKeyAction.Delete)
                }
                KeyboardKey({ KeyLabel("Clear", it, 14.sp) }, KeyTone.Action) { press(TvKeyAction.Clear) }
                KeyboardKey({ Icon(Icons.Filled.Keyboard, "Device keyboard", tint = it) }, KeyTone.Action) {
                    onSwitchToDeviceKeyboard()
                }
                // OK passes the final text to onDone when it is set, then closes in either case.
                KeyboardKey({ KeyLabel("OK", it, 16.sp) }, KeyTone.Primary) {
                    spec.onDone?.invoke(spec.text())
                    onClose()
                }
            }
        }
    }
}

/** One key: a focusable tile drawn by [tone], its [label] tinted for the focused state. */
@Composable
private fun KeyboardKey(
    label: @Composable (Color) -> Unit,
    tone: KeyTone,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Each key has its own interaction source, so focus is tracked per key. The clickable has no
    // indication, so the fill change is the only focus cue.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus takes priority over tone; otherwise Primary, Action and letter keys each get their own
    // fill.
    val fill = when {
        focused -> NasaColors.accent
        tone == KeyTone.Primary -> NasaColors.accentSoft
        tone == KeyTone.Action -> NasaColors.bg3
        else -> NasaColors.bg2
    }
    // Keys are 44dp tall and at least 44dp wide, so single glyphs come out square and longer
    // labels widen the key.
    Box(
        modifier
            .height(44.dp)
            .widthIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(fill)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour matches the fill: bg0 on the focused accent, accent on the Primary
        // key's soft fill, and text0 everywhere else.
        label(if (focused) NasaColors.bg0 else if (tone == KeyTone.Primary) NasaColors.accent else NasaColors.text0)
    }
}
