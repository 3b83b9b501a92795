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

@Composable
fun KidsModeScreen(state: AppState, contentModifier: Modifier) {
    val kids = state.kidsMode
    val hasPin = state.hasParentalPin
    val settingsFocus = rememberScreenFocus(hasPin)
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
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (kids) tr("s_kids_disable") else tr("s_kids_enable"),
                        color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                }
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
            CategoryPickerSection(state, KidsContentType.MOVIES, tr("nav_movies"))
            CategoryPickerSection(state, KidsContentType.SERIES, tr("nav_series"))
        }

    }
}

@Composable
private fun CategoryPickerSection(state: AppState, type: KidsContentType, title: String) {
    val categories = state.categoriesFor(type).filter { !it.isAll }
    if (categories.isEmpty()) return
    val expanded = rememberSaveable(type.name) { mutableStateOf(false) }
    val allowed = state.kidsAllowedCategories[type]
    val isAllAllowed = allowed == null
    val allowedCount = allowed?.size ?: categories.size
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp))
                .clickable { expanded.value = !expanded.value }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.ChildCare, null, modifier = Modifier.size(16.dp), tint = NasaColors.accent)
            Spacer(Modifier.width(10.dp))
            Text(title, color = NasaColors.text1, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Text(
                text = if (isAllAllowed) tr("s_kids_all_allowed")
                       else "$allowedCount/${categories.size}",
                color = if (isAllAllowed) NasaColors.text3 else NasaColors.accent,
                fontSize = 11.sp, fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                null, modifier = Modifier.size(18.dp), tint = NasaColors.text2
            )
        }
        if (expanded.value) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NasaColors.bg0)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // "Allow all" toggle
                val allChecked = allowed == null
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            if (allChecked) {
                                // Switch from "all" to an explicit, non-empty selection.
                                val starter = categories.take(minOf(3, categories.size)).map { it.name }.toSet()
                                state.setKidsAllowedCategories(type, starter)
                            } else {
                                state.setKidsAllowedCategories(type, null)
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = allChecked,
                        onCheckedChange = {
                            if (allChecked) {
                                val starter = categories.take(minOf(3, categories.size)).map { it.name }.toSet()
                                state.setKidsAllowedCategories(type, starter)
                            } else {
                                state.setKidsAllowedCategories(type, null)
                            }
                        },
                        colors = CheckboxDefaults.colors(checkedColor = NasaColors.accent, uncheckedColor = NasaColors.text3)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("(All categories)", color = NasaColors.text1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // Explicit checkbox per category
                categories.forEach { cat ->
                    val checked = allowed == null || cat.name in allowed
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                val currentSet = allowed?.toMutableSet()
                                    ?: categories.map { it.name }.toMutableSet()
                                if (cat.name in currentSet) currentSet.remove(cat.name) else currentSet.add(cat.name)
                                // An empty explicit set collapses to null ("all allowed").
                                state.setKidsAllowedCategories(type, if (currentSet.isEmpty()) null else currentSet)
                            }
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = checked, onCheckedChange = null,
                            colors = CheckboxDefaults.colors(checkedColor = NasaColors.accent, uncheckedColor = NasaColors.text3)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            cat.shortName, color = NasaColors.text1, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }
}
