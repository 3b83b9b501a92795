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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.formatLocalDayTime
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus
import com.example.iptv.ui.components.rememberTvTextEntry

/**
 * Reminders — the keywords watched for in the TV guide, how long before a programme the alarm
 * rings, the reminders scheduled from the last scan, and a scan right now.
 */
@Composable
fun RemindersScreen(state: AppState, contentModifier: Modifier) {
    var keyword by remember { mutableStateOf("") }
    val add = { state.addReminderKeyword(keyword); keyword = "" }
    Column(
        contentModifier.focusRequester(rememberScreenFocus()).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ShellTopLeadIn()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("s_reminders_title"), color = NasaColors.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            if (state.remindersScanning) {
                CircularProgressIndicator(Modifier.size(18.dp), color = NasaColors.accent, strokeWidth = 2.dp)
            } else if (state.remindersSupported) {
                RemAction(tr("s_reminders_scan_now")) { state.refreshRemindersNow() }
            }
        }
        if (!state.remindersSupported) Text(tr("s_reminders_unavailable"), color = NasaColors.text2, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            KeywordField(keyword, { keyword = it }, add, Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            RemAction(tr("s_reminders_add"), onClick = add)
        }
        for (k in state.reminderKeywords) {
            Row(
                Modifier.clip(RoundedCornerShape(999.dp)).background(NasaColors.bg2)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(999.dp)).padding(start = 14.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(k, color = NasaColors.text1, fontSize = 13.sp)
                RemIcon(Icons.Filled.Close, tr("s_login_remove")) { state.removeReminderKeyword(k) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("s_reminders_lead", state.reminderLeadMinutes), color = NasaColors.text1, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            RemIcon(Icons.Filled.Remove, "-") { state.updateReminderLead(state.reminderLeadMinutes - 5) }
            RemIcon(Icons.Filled.Add, "+") { state.updateReminderLead(state.reminderLeadMinutes + 5) }
        }
        if (state.remindersNoGuide) Text(tr("s_reminders_no_guide"), color = NasaColors.text2, fontSize = 13.sp)
        for (r in state.scheduledReminders) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(r.programTitle, color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("${r.channelName} · ${formatLocalDayTime(r.startAt)}", color = NasaColors.text2, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun KeywordField(value: String, onValueChange: (String) -> Unit, onDone: () -> Unit, modifier: Modifier) {
    val isTv = LocalIsTv.current
    val entry = rememberTvTextEntry()
    val ringed = isTv && entry.ringed
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(NasaColors.bg2)
            .border(if (ringed) 2.dp else 1.dp, if (ringed) NasaColors.accent else NasaColors.line, RoundedCornerShape(10.dp))
            .then(entry.wrapper)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        if (value.isEmpty()) Text(tr("s_reminders_keyword_hint"), color = NasaColors.text3, fontSize = 13.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().then(entry.field),
            textStyle = TextStyle(color = NasaColors.text0, fontSize = 13.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            cursorBrush = SolidColor(NasaColors.accent),
        )
        if (entry.needsTapCatcher) Box(Modifier.matchParentSize().then(entry.tapToEdit))
    }
}

@Composable
private fun RemAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = NasaColors.accent,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(NasaColors.bg2)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

@Composable
private fun RemIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    Icon(
        icon, contentDescription = description, tint = NasaColors.text1,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(6.dp).size(18.dp),
    )
}
