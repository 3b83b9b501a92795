package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.ScreenBackHandler
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus

// Parental PIN gate shown before the kids area opens.
@Composable
fun KidsUnlockGate(state: AppState, contentModifier: Modifier) {
    // The PIN and error are remembered only while the gate is composed, so they reset each time
    // the gate is shown again.
    var enteredPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The message is looked up here because tr is read during composition, and the click lambda
    // below cannot call it.
    val incorrectPinMsg = tr("s3_parental_incorrect_pin")
    // Back always leaves to Home instead of the previous screen, so dismissing the gate never
    // opens the kids area.
    ScreenBackHandler(state, true) { state.screen = Screen.Home }
    // The scroll keeps the PIN card and button reachable when the content is taller than the
    // screen.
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
                KidsPinField(enteredPin, { enteredPin = it }, Modifier.focusRequester(rememberScreenFocus()))
                // A null error means no failed attempt yet, and no error row is drawn.
                error?.let { Text(it, color = NasaColors.danger, fontSize = 11.sp) }
                PrimaryButton(
                    tr("s_parental_unlock"),
                    Icons.Filled.LockOpen,
                    {
                        if (state.parentalPinMatches(enteredPin)) {
                            // This flag is the only thing the gate changes on success. Whatever
                            // shows the kids area reads it from AppState.
                            state.kidsAccessUnlocked = true
                        } else {
                            // A wrong PIN sets the error and clears the field, so each retry
                            // starts from an empty entry. The error text is not cleared here when
                            // the PIN later matches.
                            error = incorrectPinMsg
                            enteredPin = ""
                        }
                    },
                )
            }
        }
    }
}
