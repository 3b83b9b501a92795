/*
 * Shows a parental-control screen that either asks for the stored PIN or offers create, change and
 * remove controls, based on whether AppState holds a PIN hash and on a local unlocked flag. The
 * screen filters input to at most 8 digits, requires at least 4 and requires the confirmation to
 * match. AppState.setParentalPin stores or clears the PIN, and AppState.checkParentalPin verifies
 * it. PinField is the shared masked entry box: on TV it puts the focus requester on the outer box,
 * and on other devices on the text field.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus
import com.example.iptv.ui.components.rememberTvTextEntry

/**
 * Settings > Parental control. Three modes:
 *  1. No PIN set: "create PIN" form; saving a valid PIN stores it and locks the screen.
 *  2. PIN set and locked (`unlocked == false`): prompts for the PIN; a correct PIN unlocks.
 *  3. PIN set and unlocked: change + remove controls; remove clears the PIN and keeps the controls open.
 * State mutation lives in AppState; this screen holds only transient form state.
 */
@Composable
fun ParentalControlScreen(state: AppState, contentModifier: Modifier) {
    // hasPin is recomputed on every recomposition from AppState, so it flips as soon as
    // setParentalPin changes the stored hash; the badge, the heading and the choice of branch all
    // read it.
    val hasPin = state.parentalPinHash != null
    // Locked/unlocked derived from whether PIN exists + whether the user entered the correct PIN.
    // If no PIN exists, the settings are freely editable. If a PIN exists, the user must unlock first.
    var unlocked by remember { mutableStateOf(!hasPin) }
    // enteredPin holds only the unlock attempt; the unlock handler clears it on success, so stale
    // digits are gone the next time the locked prompt appears.
    var enteredPin by remember { mutableStateOf("") }
    // One error slot is shared by both branches, so a message stays visible across a mode switch
    // until a handler sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    // Messages are looked up during composition and captured by the click handlers below, which
    // only assign them to error.
    val incorrectPinMsg = tr("s3_parental_incorrect_pin")
    val pinTooShortMsg = tr("s3_parental_pin_too_short")
    val pinsDoNotMatchMsg = tr("s3_parental_pins_do_not_match")

    // The column scrolls so the set/change form, with two fields and a button row, stays reachable
    // on short screens.
    Column(
        modifier = contentModifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ShellTopLeadIn()

        // ── status summary ──
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(18.dp))
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge shows Shield on accentSoft when a PIN exists and LockOpen on bg2
            // otherwise; it reflects hasPin only, not whether this screen is unlocked.
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (hasPin) NasaColors.accentSoft else NasaColors.bg2),
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (hasPin) Icons.Filled.Shield else Icons.Filled.LockOpen, null, tint = if (hasPin) NasaColors.accent else NasaColors.text2, modifier = Modifier.size(26.dp))
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the title column the rest of the row after the 52dp badge and the
            // 14dp spacer.
            Column(Modifier.weight(1f)) {
                Text(tr("s_parental_title"), color = NasaColors.text0, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    if (hasPin) tr("s_parental_status_protected") else tr("s_parental_status_unprotected"),
                    color = if (hasPin) NasaColors.accent else NasaColors.text2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Text(tr("s_parental_pin_description"), color = NasaColors.text2, fontSize = 13.sp, lineHeight = 19.sp)

        // The locked prompt appears only when a PIN exists and has not been entered here; with no
        // PIN, the create form shows whatever unlocked holds.
        if (hasPin && !unlocked) {
            // ── locked: enter PIN to unlock ──
            Box(
                Modifier.clip(RoundedCornerShape(16.dp)).background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
                    .padding(24.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Lock, null, tint = NasaColors.warning, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(tr("s_parental_enter_current_pin"), color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    // Keeps digits only and cuts to 8, so pasting "12a34567890" gives "1234567890"
                    // and then "12345678".
                    PinField(enteredPin, { enteredPin = it.filter { c -> c.isDigit() }.take(8) }, autoFocus = true)
                    error?.let { Text(it, color = NasaColors.danger, fontSize = 11.sp) }
                    PrimaryButton(tr("s_parental_unlock"), Icons.Filled.LockOpen, {
                        // A correct PIN unlocks, clears the error and wipes the typed digits; a
                        // wrong one keeps the digits and shows the incorrect-PIN message.
                        if (state.checkParentalPin(enteredPin)) { unlocked = true; error = null; enteredPin = "" }
                        else error = incorrectPinMsg
                    })
                }
            }
        } else {
            // ── set/change PIN (not set, or just unlocked) ──
            var newPin by remember { mutableStateOf("") }
            // newPin and confirmPin are remembered inside this branch, so they are dropped when
            // saving relocks the screen and start empty when the branch returns.
            var confirmPin by remember { mutableStateOf("") }
            Box(
                Modifier.clip(RoundedCornerShape(16.dp)).background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
                    .padding(24.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The heading reads "change" or "create" from hasPin alone, because this
                    // branch serves both the no-PIN case and the unlocked case.
                    Text(if (hasPin) tr("s_parental_change_pin") else tr("s_parental_create_pin"), color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(tr("s_parental_new_pin"), color = NasaColors.text2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    // Only the new-PIN field gets autoFocus, so each form has a single focus
                    // requester.
                    PinField(newPin, { newPin = it.filter { c -> c.isDigit() }.take(8) }, autoFocus = true)
                    Text(tr("s_parental_confirm_pin"), color = NasaColors.text2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    PinField(confirmPin, { confirmPin = it.filter { c -> c.isDigit() }.take(8) })
                    error?.let { Text(it, color = NasaColors.danger, fontSize = 11.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        PrimaryButton(tr("s_parental_save_pin"), Icons.Filled.Check, {
                            // Checks run in order, length first and then match: "123"/"123" gives
                            // too short, "1234"/"1243" gives mismatch, and "1234"/"1234" is
                            // stored.
                            when {
                                newPin.length < 4 -> error = pinTooShortMsg
                                // On success unlocked becomes false, and because hasPin is now
                                // true the locked prompt replaces this form on the next
                                // recomposition, including right after the first PIN is created.
                                newPin != confirmPin -> error = pinsDoNotMatchMsg
                                else -> { state.setParentalPin(newPin); unlocked = false; error = null }   // saved → lock again
                            }
                        })
                        // Remove is offered only when a PIN already exists, that is, only in the
                        // unlocked change mode.
                        if (hasPin) {
                            // Clearing the PIN makes hasPin false, which keeps this branch on
                            // screen as the create form; unlocked is set to true, the same value
                            // the initial !hasPin would give with no PIN.
                            Box(
                                Modifier.clip(RoundedCornerShape(10.dp)).background(NasaColors.bg2)
                                    .border(1.dp, NasaColors.line, RoundedCornerShape(10.dp))
                                    .clickable { state.setParentalPin(null); unlocked = true; error = null } // remove → controls stay available
                                    .padding(horizontal = 22.dp, vertical = 10.dp),
                            ) { Text(tr("s_parental_remove_pin"), color = NasaColors.text1, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
        }
    }
}

/** PIN entry field: BasicTextField in a rounded-12 box, bold 18.sp, password-masked.
 *  [autoFocus] requests initial focus so the user can type straight away with no extra tap; it is
 *  set on the first field after a step change (the unlock box, and the "New PIN" field of the
 *  set/change form). Box: bg2, 1dp line border (2dp accent while ringed on TV), 52dp high. */
@Composable
private fun PinField(value: String, onValueChange: (String) -> Unit, autoFocus: Boolean = false) {
    // tv decides both which element gets the focus requester and whether the focus ring styling
    // applies.
    val tv = LocalIsTv.current
    val textEntry = rememberTvTextEntry()
    // focus stays null unless autoFocus is set, so fields without it attach no requester at all.
    val focus = if (autoFocus) rememberScreenFocus() else null
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(12.dp))
            .background(NasaColors.bg2)
            .border(if (tv && textEntry.ringed) 2.dp else 1.dp, if (tv && textEntry.ringed) NasaColors.accent else NasaColors.line, RoundedCornerShape(12.dp))
            .then(if (focus != null && tv) Modifier.focusRequester(focus) else Modifier)
            .then(textEntry.wrapper)
            .padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart,
    ) {
        // The field does no filtering of its own and passes raw text to onValueChange; callers
        // decide what is kept, and the 6sp letter spacing spreads out the masking dots.
        BasicTextField(value = value, onValueChange = onValueChange,
            modifier = (if (focus != null && !tv) Modifier.focusRequester(focus) else Modifier)
                .then(textEntry.field), // phone focuses the field; TV focuses the outer box.
            textStyle = TextStyle(color = NasaColors.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(NasaColors.accent))
        // When textEntry asks for it, a box the size of the parent is drawn after the field, so it
        // sits on top and takes taps before the text field does.
        if (textEntry.needsTapCatcher) Box(Modifier.matchParentSize().then(textEntry.tapToEdit))
    }
}
