/*
 * Collects a birth date as three digit-only text fields and passes the raw strings to
 * AdultContent.meetsAgeRequirement when the confirm button is pressed. On success it calls
 * state.revealAdultContent(true) and then switches state.screen to Settings. On failure it only
 * sets a local refused flag, which shows an error line until any field is edited. DatePart holds
 * no state of its own: each box receives its value and reports filtered text back through
 * onChange, so all three strings live in AgeCheckScreen. Cancel goes to Settings without changing
 * anything.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.AdultContent
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.overscan
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.rememberScreenFocus

/**
 * "Age verification".
 *
 * The rule lives in [AdultContent]; this screen only collects
 * DD / MM / YYYY. On success, 18+ content is unlocked and we go
 * back to Settings; a refusal writes nothing and only reports it.
 */
@Composable
fun AgeCheckScreen(state: AppState, modifier: Modifier = Modifier) {
    // The date parts are kept as strings, not numbers, so an empty or half-typed field is stored
    // as it is and all parsing happens in meetsAgeRequirement. Because they are held with
    // remember, they last only while this composable stays in composition, so the form starts
    // empty each time the screen is shown.
    var day by remember { mutableStateOf("") }
    var month by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    // refused only drives the error text, and every field edit resets it, so an old rejection does
    // not stay on screen while the user corrects the date.
    var refused by remember { mutableStateOf(false) }

    Box(
        modifier = modifier.fillMaxWidth().overscan(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the form at 420dp on wide screens, and verticalScroll keeps the button
        // reachable when the available height is small.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Visibility, null,
                Modifier.size(40.dp),
                tint = NasaColors.accent)
            Spacer(Modifier.height(16.dp))
            Text(tr("s_age_title"), color = NasaColors.text0, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(tr("s_age_subtitle"), color = NasaColors.text2, fontSize = 12.sp,
                textAlign = TextAlign.Center, lineHeight = 17.sp)
            Spacer(Modifier.height(22.dp))

            // Three compact boxes: day, month, year.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only the day box passes first = true, so it is the only one that attaches the
                // screen focus requester.
                DatePart(day, tr("s_age_day"), 2, Modifier.width(74.dp), first = true) {
                    day = it; refused = false
                }
                DatePart(month, tr("s_age_month"), 2, Modifier.width(74.dp)) {
                    month = it; refused = false
                }
                // The year allows four digits and day and month allow two, and the box widths of
                // 96dp and 74dp are sized to those counts.
                DatePart(year, tr("s_age_year"), 4, Modifier.width(96.dp)) {
                    year = it; refused = false
                }
            }

            if (refused) {
                Spacer(Modifier.height(12.dp))
                Text(tr("s_age_refused"), color = NasaColors.danger,
                    fontSize = 12.sp, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(22.dp))
            // The check runs only on click, not while typing. Success writes the unlock before
            // navigating, and failure changes nothing but refused.
            PrimaryButton(
                text = tr("s_age_confirm"),
                onClick = {
                    if (AdultContent.meetsAgeRequirement(day, month, year)) {
                        state.revealAdultContent(true)
                        state.screen = Screen.Settings
                    } else refused = true
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // clip comes before clickable so the ripple follows the rounded shape, and padding
            // comes after it so the padding is part of the touch area.
            Text(tr("action_cancel"), color = NasaColors.text2, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { state.screen = Screen.Settings }
                    .padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
}

/** One date box: DD, MM or YYYY, digits only, truncated to [maxLen]. */
@Composable
private fun DatePart(
    value: String,
    label: String,
    maxLen: Int,
    modifier: Modifier = Modifier,
    first: Boolean = false,
    onChange: (String) -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier.height(52.dp).clip(RoundedCornerShape(12.dp)).background(NasaColors.bg2)
                .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The label appears inside the box as a placeholder only while the field is empty, and
            // it is repeated under the box so it stays visible after typing.
            if (value.isEmpty()) {
                Text(label, color = NasaColors.text2, fontSize = 13.sp)
            }
            // onValueChange filters before reporting, so pasting "1a2b3" into the day box keeps
            // "123" and take(2) reports "12". Since value comes from the parent, the rejected
            // characters are never shown.
            BasicTextField(
                value = value,
                onValueChange = { raw -> onChange(raw.filter { it.isDigit() }.take(maxLen)) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
                    .then(if (first) Modifier.focusRequester(rememberScreenFocus()) else Modifier),
                textStyle = TextStyle(
                    color = NasaColors.text0, fontSize = 17.sp, textAlign = TextAlign.Center,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(NasaColors.accent),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = NasaColors.text2, fontSize = 10.sp)
    }
}
