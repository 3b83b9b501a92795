/*
 * Builds the kids-mode settings screen, its category allow-lists and the PIN gate for the kids
 * area, with all lasting state read from and written to AppState. KidsModeScreen first checks
 * whether a parental PIN exists. Without one, the only action is a button that navigates to
 * Screen.ParentalControl. With one, it offers a toggle through updateKidsMode and one
 * CategoryPickerSection each for live TV, movies and series. Each section loads its categories
 * with kidsPickerCategories in a coroutine and flips single ids with toggleKidsAllowed.
 * KidsUnlockGate keeps the typed PIN and an error text in local state, filters typing through
 * onPinChanged and checks the PIN with unlockKids when the button is pressed.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.KidsContentType
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.iptv.domain.Category
import androidx.compose.material.icons.filled.LockOpen
import com.example.iptv.ui.ScreenBackHandler
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.rememberTvTextEntry
import kotlinx.coroutines.ensureActive

@Composable
fun KidsModeScreen(state: AppState, contentModifier: Modifier) {
    // These values are read once per composition. Every colour, label and branch below takes them
    // from here, so when AppState changes its kids-mode or PIN values, this composable must run
    // again to pick up the new ones.
    val kids = state.kidsMode
    val hasPin = state.hasParentalPin
    // hasPin is passed to rememberScreenFocus, and the resulting requester is attached to the
    // whole column, because the two branches below show different content.
    val settingsFocus = rememberScreenFocus(hasPin)
    // The caller's contentModifier comes first, so its sizing and padding apply before the focus
    // and scroll modifiers. The whole screen scrolls as one column, category lists included.
    Column(
        modifier = contentModifier
            .focusRequester(settingsFocus)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ShellTopLeadIn()

        // -- Status row --------------------------------------------------
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(18.dp))
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tile and the status text under the title both switch between accent and
            // muted colours on the same kids flag, so the header always matches the toggle below.
            Box(
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (kids) NasaColors.accentSoft else NasaColors.bg2),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.ChildCare, null, modifier = Modifier.size(26.dp),
                    tint = if (kids) NasaColors.accent else NasaColors.text2)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(tr("s_kids_title"), color = NasaColors.text0, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (kids) tr("s_kids_status_on") else tr("s_kids_status_off"),
                    color = if (kids) NasaColors.accent else NasaColors.text2,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }

        Text(tr("s_kids_description"), color = NasaColors.text2, fontSize = 13.sp, lineHeight = 19.sp)

        // -- PIN gate: kids mode needs a parental PIN ---------------------
        if (!hasPin) {
            // This is the no-PIN branch. Kids mode cannot be switched here at all, and the button
            // only routes to the parental-control screen, where a PIN can be created.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Lock, null, modifier = Modifier.size(20.dp), tint = NasaColors.warning)
                    Spacer(Modifier.width(10.dp))
                    Text(tr("s_kids_need_pin_title"), color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Text(tr("s_kids_need_pin_body"), color = NasaColors.text2, fontSize = 12.sp, lineHeight = 18.sp)
                PrimaryButton(
                    text = tr("s_kids_set_pin"),
                    icon = Icons.Filled.Lock,
                    onClick = { state.screen = Screen.ParentalControl },
                )
            }
        } else {
            // -- Toggle kids mode ----------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
                    .clickable { state.updateKidsMode(!state.kidsMode) }
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole row acts as the switch. Its click handler reads state.kidsMode when
                // tapped, not the kids value captured at composition, so each tap flips the
                // current setting.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (kids) tr("s_kids_disable") else tr("s_kids_enable"),
                        color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                }
                // A 999.dp corner radius is far larger than the pill's height, so the corners
                // clamp into a full capsule whatever the text width.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .background(if (kids) NasaColors.accentSoft else NasaColors.bg2)
                        .border(1.dp, if (kids) NasaColors.accent else NasaColors.line, RoundedCornerShape(999.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = if (kids) tr("s_settings_on") else tr("s_settings_off"),
                        color = if (kids) NasaColors.accent else NasaColors.text2,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                }
            }

            // -- Change PIN shortcut --------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp))
                    .clickable { state.screen = Screen.ParentalControl }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This shortcut opens the same ParentalControl screen as the no-PIN button, but it
                // is shown only once a PIN exists.
                Icon(Icons.Filled.Lock, null, modifier = Modifier.size(18.dp), tint = NasaColors.warning)
                Spacer(Modifier.width(12.dp))
                Text(tr("s_kids_change_pin"), color = NasaColors.text1, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }

            // -- Allowed-content explanation -----------------------------
            Text(
                text = tr("s_kids_allowed_title"),
                color = NasaColors.text2, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            Text(
                text = tr("s_kids_allowed_hint"),
                color = NasaColors.text3, fontSize = 11.sp, lineHeight = 16.sp
            )

            // -- Category picker per content type ------------------------
            CategoryPickerSection(state, KidsContentType.LIVE, tr("nav_live_tv"))
            // Each call site keeps its own remembered expanded flag and category list, so the
            // three sections open, close and load independently.
            CategoryPickerSection(state, KidsContentType.MOVIES, tr("nav_movies"))
            CategoryPickerSection(state, KidsContentType.SERIES, tr("nav_series"))
        }

    }
}

/**
 * Collapsible category picker for one Kids content type. Each row toggles
 * whether that category is allowed; a badge shows how many are allowed.
 */
@Composable
private fun CategoryPickerSection(
    state: AppState,
    type: KidsContentType,
    title: String,
) {
    // The expanded flag uses plain remember, so it survives recomposition but starts collapsed
    // again whenever the section re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // The list is keyed on type and reset to null when the type changes. Null means not loaded yet
    // and is shown as the loading text.
    var categories by remember(type) { mutableStateOf<List<Category>?>(null) }
    // Re-fetch when the repository, the filter version or the type changes.
    LaunchedEffect(state.repository, state.filterVersion, type) {
        // runCatching would also swallow the CancellationException thrown when a key changes.
        // ensureActive on the effect's scope throws it again, so a stale load never overwrites the
        // list. A real failure becomes an empty list through getOrNull().orEmpty(), so it shows
        // the no-categories text rather than loading forever.
        categories = runCatching { state.kidsPickerCategories(type) }.also { ensureActive() }.getOrNull().orEmpty()
    }
    // The allow-list is read from AppState on every composition. It drives both the count badge
    // and each row's checkmark, so a toggle shows up once AppState reports the new list.
    val allowed = state.kidsAllowedFor(type)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp)),
    ) {
        Row(
            Modifier.fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                Modifier.weight(1f),
                color = NasaColors.text0,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // The badge is hidden when nothing is allowed. With three allowed ids it shows the
            // count string formatted with 3, followed by a 10.dp gap before the arrow.
            if (allowed.isNotEmpty()) {
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp))
                        .background(NasaColors.accentSoft)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                ) {
                    Text(
                        text = tr("s2_kids_allowed_count", allowed.size),
                        color = NasaColors.accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
            }
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                Modifier.size(20.dp),
                tint = NasaColors.text2,
            )
        }
        // Only the body is conditional. The LaunchedEffect above runs while collapsed too, so
        // categories usually finish loading before the section is opened.
        if (expanded) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(NasaColors.line))
            val cats = categories
            // There are three states: null while loading, an empty list for no categories or a
            // failed fetch, and otherwise one row per category.
            when {
                cats == null -> Text(tr("loading"), Modifier.padding(horizontal = 16.dp, vertical = 14.dp), color = NasaColors.text2, fontSize = 12.sp)
                cats.isEmpty() -> Text(tr("s_kids_no_categories"), Modifier.padding(horizontal = 16.dp, vertical = 14.dp), color = NasaColors.text2, fontSize = 12.sp)
                else -> cats.forEach { cat ->
                    val checked = allowed.contains(cat.id)
                    // Rows come from forEach inside the scrolling column, not a lazy list, so
                    // every category is composed at once. A click sends the type and id to
                    // toggleKidsAllowed, and the checkmark follows from allowed on the next
                    // composition.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { state.toggleKidsAllowed(type, cat.id) }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank category name falls back to the shared untitled label, so a row
                        // never shows empty text.
                        Text(
                            text = cat.name.ifBlank { tr("s_livetv_untitled") },
                            Modifier.weight(1f),
                            color = NasaColors.text1,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The checkbox is drawn by hand. Checked fills the box with the accent
                        // colour and draws a check tinted bg0 so it stands out against that fill.
                        // Unchecked leaves an empty bg2 square.
                        Box(
                            Modifier.size(24.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (checked) NasaColors.accent else NasaColors.bg2)
                                .border(1.dp, if (checked) NasaColors.accent else NasaColors.line, RoundedCornerShape(7.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (checked) {
                                Icon(Icons.Filled.Check, contentDescription = null, Modifier.size(16.dp), tint = NasaColors.bg0)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Parental PIN gate shown before the kids area opens.
@Composable
fun KidsUnlockGate(state: AppState, contentModifier: Modifier) {
    // The PIN and the error use plain remember, so they persist across recomposition but are lost
    // when the gate leaves composition.
    val enteredPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // The incorrect-PIN text is resolved here, during composition, and handed to the click
    // handler, which only has to store it.
    val incorrectPinMsg = tr("s3_parental_incorrect_pin")
    // Back from the gate goes to Home and never skips past it into the kids area.
    ScreenBackHandler(state, true) { state.screen = Screen.Home }
    Column(
        modifier = contentModifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ShellTopLeadIn()
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(NasaColors.bg1).border(1.dp, NasaColors.line, RoundedCornerShape(18.dp)).padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(NasaColors.accentSoft),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.ChildCare, null, modifier = Modifier.size(26.dp), tint = NasaColors.accent) }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(tr("s_kids_unlock_title"), color = NasaColors.text0, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(tr("s_kids_unlock_body"), color = NasaColors.text2, fontSize = 12.sp)
            }
        }
        Box(
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp)).padding(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Lock, null, modifier = Modifier.size(20.dp), tint = NasaColors.warning)
                    Spacer(Modifier.width(10.dp))
                    Text(tr("s_parental_enter_current_pin"), color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // Every keystroke passes through onPinChanged before it is stored. The screen
                // focus requester goes in as the modifier, and KidsPinField decides whether it
                // lands on the field or on its outer box.
                KidsPinField(readPin(enteredPin), { onPinChanged(enteredPin, it) }, Modifier.focusRequester(rememberScreenFocus()))
                // The error line appears only while an error string is set. A successful unlock
                // sets it back to null.
                readError(error)?.let { Text(it, color = NasaColors.danger, fontSize = 11.sp) }
                PrimaryButton(
                    tr("s_parental_unlock"),
                    Icons.Filled.LockOpen,
                    { onUnlockClicked(state, incorrectPinMsg, enteredPin, error) },
                )
            }
        }
    }
}

// State accessors and handlers used by the kids mode unlock gate and
// category picker.

private fun readExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value
private fun writeExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}
private fun readCategories(categories: MutableState<List<Category>>): List<Category> = categories.value
private fun writeCategories(categories: MutableState<List<Category>>, list: List<Category>) {
    categories.value = list
}
/**
 * Reading and writing .value on these MutableState holders is what makes the gate recompose when
 * the PIN or the error changes.
 */
private fun readPin(enteredPin: MutableState<String>): String = enteredPin.value
private fun writePin(enteredPin: MutableState<String>, value: String) {
    enteredPin.value = value
}
private fun readError(error: MutableState<String?>): String? = error.value
private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// Keeps only digits and at most 8 of them.
private fun onPinChanged(
    enteredPin: MutableState<String>,
    input: String,
) {
    // Non-digits are removed before the length cut, so they never use up the limit. For example,
    // "12a3456789" becomes "123456789" and then "12345678".
    val digits = input.filter { it.isDigit() }.take(8)
    writePin(enteredPin, digits)
}

/**
 * The typed PIN is checked through AppState.unlockKids. On success the error and the field are
 * both cleared. On failure only the error is set, so the typed digits stay in place for
 * correction.
 */
private fun onUnlockClicked(
    state: AppState,
    incorrectPinMsg: String,
    enteredPin: MutableState<String>,
    error: MutableState<String?>,
) {
    val ok = state.unlockKids(readPin(enteredPin))
    if (ok) {
        writeError(error, null)
        writePin(enteredPin, "")
    } else {
        writeError(error, incorrectPinMsg)
    }
}

// PIN field with TV edit ring and tap-to-edit behaviour,
// see [rememberTvTextEntry].
@Composable
private fun KidsPinField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // On TV the caller's modifier, carrying the focus requester, goes on the outer box together
    // with entry.wrapper. Elsewhere it goes on the text field itself. Only one of the two ever
    // receives it.
    val isTv = LocalIsTv.current
    val entry = rememberTvTextEntry()
    // The border grows to 2.dp in the accent colour only on TV while entry.ringed is true. On
    // touch devices it always stays a 1.dp line.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(NasaColors.bg2)
            .border(
                if (isTv && entry.ringed) 2.dp else 1.dp,
                if (isTv && entry.ringed) NasaColors.accent else NasaColors.line,
                RoundedCornerShape(12.dp),
            )
            .then(if (isTv) modifier else Modifier)
            .then(entry.wrapper)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // PasswordVisualTransformation masks what is shown, while the stored value stays in clear
        // digits. NumberPassword asks for a numeric keypad, but input from other sources still
        // goes through onPinChanged.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = (if (isTv) Modifier else modifier).then(entry.field),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            textStyle = TextStyle(
                color = NasaColors.text0,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp,
            ),
            cursorBrush = SolidColor(NasaColors.accent),
        )
        // When rememberTvTextEntry asks for it, a transparent box sized to the field is laid over
        // it, so taps go to entry.tapToEdit rather than straight into the text field.
        if (entry.needsTapCatcher) {
            Box(modifier = Modifier.matchParentSize().then(entry.tapToEdit))
        }
    }
}
