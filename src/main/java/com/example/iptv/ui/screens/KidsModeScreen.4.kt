package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.domain.Category
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.rememberTvTextEntry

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
    // Non-digits are dropped before the cut, so "12a3456789b" becomes "12345678". Of a pasted
    // 10-digit string, only the first 8 digits are kept.
    val digits = input.filter { it.isDigit() }.take(8)
    writePin(enteredPin, digits)
}

private fun onUnlockClicked(
    state: AppState,
    incorrectPinMsg: String,
    enteredPin: MutableState<String>,
    error: MutableState<String?>,
) {
    // On a wrong PIN the entered digits stay in place so they can be corrected. Only a successful
    // unlock clears both the PIN and the error.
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
    val isTv = LocalIsTv.current
    val entry = rememberTvTextEntry()
    // On TV the caller's modifier goes on this outer Box, so focus and the edit ring belong to the
    // whole field. Elsewhere it goes on the inner text field instead, so it is never applied
    // twice.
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
        // The password transformation only masks what is drawn. The value passed in and out stays
        // plain digits.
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
        // The catcher is drawn after the text field and fills the Box, so it sits on top and taps
        // reach entry.tapToEdit rather than the field.
        if (entry.needsTapCatcher) {
            Box(modifier = Modifier.matchParentSize().then(entry.tapToEdit))
        }
    }
}
