/*
 * Renders the app's access screens: a plain loading screen and a PIN gate that hands the typed
 * digits to AppState.submitAccessPin and shows the result. The gate keeps three remembered flags.
 * pin holds the digits, error marks a failed check, and checking blocks a second submit. Typing
 * filters the input and clears error. The unlock button starts one check at a time in a coroutine,
 * and a failed check sets error, which recolors the field border and shows the message.
 * GalrarenMark is the brand tile drawn at the top of the gate.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import com.example.iptv.data.StoreBuild
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.overscan
import com.example.iptv.ui.components.BackToCloseHint
import com.example.iptv.ui.components.CatPawPlayLoading
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.GalrarenLogo
import com.example.iptv.ui.components.rememberBackToClose
import com.example.iptv.ui.components.rememberScreenFocus

/**
 * Access gate: a PIN form that unlocks the app, plus a request-access
 * link. [AccessLoading] is the plain loading screen in the same style.
 */

@Composable fun AccessLoading() {
    // Takes no parameters and reads no state, so it draws the same full-screen view every time:
    // the animated loader, the app name and a localized loading line, centered on the base
    // background.
    Box(Modifier.fillMaxSize().background(NasaColors.bg0), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CatPawPlayLoading(Modifier.size(104.dp), NasaColors.accent, NasaColors.accentShade,
                NasaColors.bg0, NasaColors.accentSoft)
            Spacer(Modifier.height(24.dp))
            Text("Galraren", color = NasaColors.text0,
                fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            Text(tr("s_accessgate_loading_streams"), color = NasaColors.text2, fontSize = 12.sp)
        }
    }
}

@Composable
fun AccessGateScreen(state: AppState) {
    // These flags survive recomposition through remember but reset whenever the screen leaves and
    // re-enters the composition.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    // This scope is tied to the screen's time in the composition. Leaving the screen cancels a
    // pending submitAccessPin coroutine, so the code after that call never runs for a screen that
    // is gone.
    val scope = rememberCoroutineScope()
    // Back-to-close handling; once armed, a hint is shown at the bottom.
    val backArmed = rememberBackToClose(false)

    Box(Modifier.fillMaxSize().background(NasaColors.bg0).overscan(), contentAlignment = Alignment.Center) {
        // Width-capped, scrollable form so it stays reachable on short screens.
        Column(Modifier.widthIn(max = 330.dp).fillMaxWidth()
            .verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            GalrarenMark()
            Spacer(Modifier.height(20.dp))

            Text(tr("s_accessgate_enter_pin_title"), color = NasaColors.text0,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(tr("s_accessgate_protected_message"), color = NasaColors.text2,
                fontSize = 12.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(22.dp))

            // The border color comes from error, so the field is outlined in the danger color from
            // a failed check until the next edit or the next press of unlock.
            Row(Modifier.fillMaxWidth().height(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(NasaColors.bg2)
                .border(1.dp,
                    if (error) NasaColors.danger else NasaColors.line,
                    RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Lock, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = NasaColors.accent)
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    // BasicTextField has no placeholder of its own, so the hint is stacked in the
                    // same Box and shown only while pin is empty.
                    if (pin.isEmpty()) {
                        Text(tr("s_accessgate_pin_placeholder"), color = NasaColors.text2,
                            fontSize = 14.sp)
                    }
                    // Digits only, at most 10; editing clears the error.
                    val onPinChange = remember {
                        { input: String ->
                            pin = input.filter { it.isDigit() }.take(10)
                            error = false
                        }
                    }
                    // onPinChange is remembered without keys, so the same lambda is reused. It
                    // writes through the delegated pin and error state, so it never holds stale
                    // values. For example, the input "12a3 4" becomes "1234", and a pasted
                    // "123456789012" is cut to "1234567890". The password transformation masks
                    // only what is drawn; pin still holds the real digits.
                    BasicTextField(value = pin, onValueChange = onPinChange,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        textStyle = TextStyle(color = NasaColors.text0, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth().focusRequester(rememberScreenFocus()),
                        cursorBrush = SolidColor(NasaColors.accent))
                }
            }

            // The spacer sits inside the condition, so no gap appears under the field when there
            // is no error to show.
            if (error) {
                Spacer(Modifier.height(8.dp))
                Text(tr("s_accessgate_incorrect_pin"),
                    color = NasaColors.danger, fontSize = 12.sp)
            }

            Spacer(Modifier.height(18.dp))

            // The label shows the checking text while a check runs, which is the only visible sign
            // that a press was accepted.
            PrimaryButton(if (checking) tr("s_accessgate_checking") else tr("s_accessgate_unlock"),
                onClick = {
                    if (!checking && pin.isNotEmpty()) {
                        // The guard above ignores presses while a check is running or the field is
                        // empty, so each screen runs at most one submitAccessPin at a time. error
                        // is cleared before launching so the old message is gone during the new
                        // check.
                        checking = true; error = false
                        scope.launch {
                            // pin is read when the coroutine starts, so edits made during the
                            // check don't change the value being checked.
                            val ok = state.submitAccessPin(pin)
                            // Only a failed check sets the error; on success this screen shows
                            // nothing itself, and leaving it is up to the state behind
                            // submitAccessPin.
                            if (!ok) error = true
                            // Checking is cleared only after submitAccessPin returns, on success
                            // or failure; if the call throws, the button stays in its checking
                            // state.
                            checking = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth())

            Spacer(Modifier.height(22.dp))

            // The URI handler is read from the composition here because the click lambda runs
            // later, outside composition, where it could not be read.
            val u = LocalUriHandler.current
            // The request link is tappable only when outgoing links are
            // allowed; otherwise the same text is shown as plain text.
            val requestAccess = tr("s_accessgate_request_access")
            // Modifier order matters here. clip comes first so the click ripple follows the
            // rounded shape. padding comes after clickable, so the padded area is part of the
            // touch target. When links are off, the same text stays in place with the secondary
            // color and no click handler.
            Text(
                requestAccess,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .then(
                        if (StoreBuild.linksOut)
                            Modifier.clickable { u.openUri("https://request-access.example") }
                        else Modifier
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (StoreBuild.linksOut)
                    NasaColors.accent else NasaColors.text2,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
            // Bare host (no scheme) under the request link.
            Spacer(Modifier.height(4.dp))
            Text(
                "https://request-access.example".substringAfter("://").trimEnd('/'),
                color = NasaColors.text2, fontSize = 11.sp,
                textAlign = TextAlign.Center)
            // Back-to-close hint for this top-level screen.
            if (backArmed) { Spacer(Modifier.height(16.dp)); BackToCloseHint() }
        }
    }
}

/** Galraren brand mark: the vector logo on the accent gradient. */
@Composable fun GalrarenMark() {
    // The tile is clipped before the background is drawn, so the accent-to-shade gradient fills
    // only the rounded 72dp square. The 44dp logo is centered on it in the base background color,
    // so it reads as a cut-out.
    Box(Modifier.size(72.dp).clip(RoundedCornerShape(20.dp))
        .background(Brush.linearGradient(listOf(NasaColors.accent, NasaColors.accentShade))),
        contentAlignment = Alignment.Center) {
        GalrarenLogo(Modifier.size(44.dp),
            SolidColor(NasaColors.bg0),
            NasaColors.accent)
    }
}
