package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.domain.Category
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.KidsContentType
import com.example.iptv.theme.NasaColors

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
    // Not keyed on type, so the open or closed state carries over if the type changes.
    var expanded by remember { mutableStateOf(false) }
    // Null means "not loaded yet", which is distinct from an empty result. Keying on type resets
    // this to null, so a new type shows "loading" rather than the previous type's categories.
    var categories by remember(type) { mutableStateOf<List<Category>?>(null) }
    // Re-fetch when the repository, the filter version or the type changes.
    LaunchedEffect(state.repository, state.filterVersion, type) {
        // Any failure while loading becomes an empty list, so an error shows the "no categories"
        // text instead of leaving the section on "loading" forever.
        categories = runCatching { state.kidsPickerCategories(type) }.getOrNull().orEmpty()
    }
    // Read on every recomposition rather than remembered, so the badge count and the checkmarks
    // follow each toggle immediately.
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
            // The badge and its spacer appear together, so a zero count shows no badge and no
            // stray gap.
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
        if (expanded) {
            // The divider is drawn only when the list below is shown.
            Box(Modifier.fillMaxWidth().height(1.dp).background(NasaColors.line))
            val cats = categories
            when {
                // Null is possible only until the first fetch for this type completes.
                cats == null -> Text(tr("loading"), Modifier.padding(horizontal = 16.dp, vertical = 14.dp), color = NasaColors.text2, fontSize = 12.sp)
                cats.isEmpty() -> Text(tr("s_kids_no_categories"), Modifier.padding(horizontal = 16.dp, vertical = 14.dp), color = NasaColors.text2, fontSize = 12.sp)
                else -> cats.forEach { cat ->
                    val checked = allowed.contains(cat.id)
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { state.toggleKidsAllowed(type, cat.id) }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = cat.name.ifBlank { tr("s_livetv_untitled") },
                            Modifier.weight(1f),
                            color = NasaColors.text1,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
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
