/*
 * Renders a Home page settings screen with three collapsible sections, one each for live, movies
 * and series, where the user ticks the categories that feed Home. Each section loads its category
 * list from AppState in a coroutine, and reloads it when the repository, filter version or type
 * changes. It reads the current selection from state.homeCategoriesFor during composition. Tapping
 * a row hands the change to state.toggleHomeCategory. Checkmarks and the count badge are computed
 * from that selection rather than kept locally, so the section itself stores only its expanded
 * flag and the loaded list.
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.domain.Category
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.KidsContentType
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus
import kotlinx.coroutines.ensureActive

/**
 * Home page settings: choose which live/movie/series categories feed the
 * Home page. An empty choice per type means automatic.
 */
@Composable
fun HomeContentScreen(state: AppState, contentModifier: Modifier) {
    // The caller's contentModifier is extended rather than replaced, so outer padding and sizing
    // come from the caller, while this column adds the screen focus target and vertical scrolling.
    Column(contentModifier.focusRequester(rememberScreenFocus()).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ShellTopLeadIn()
        Text(tr("s_home_content_desc"), color = NasaColors.text2, fontSize = 13.sp)
        HomeCategoryPickerSection(state, KidsContentType.LIVE, tr("s_home_content_live"))
        HomeCategoryPickerSection(state, KidsContentType.MOVIES, tr("s_home_content_movies"))
        HomeCategoryPickerSection(state, KidsContentType.SERIES, tr("s_home_content_series"))
    }
}

@Composable
private fun HomeCategoryPickerSection(state: AppState, type: KidsContentType, title: String) {
    // Each section starts collapsed and keeps its own open state only while it stays in
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Null while loading; the categories load again whenever the repository,
    // the filter version or the type changes.
    var categories by remember(type) { mutableStateOf<List<Category>?>(null) }
    val repository = state.repository
    val filterVersion = state.filterVersion
    // A key change cancels the running load and starts a new one. runCatching would also swallow
    // the cancellation, so ensureActive rethrows it and a stale load never overwrites categories.
    // Any other failure, or a null result, becomes an empty list, so the section shows the
    // no-categories text instead of loading forever.
    LaunchedEffect(repository, filterVersion, type) {
        categories = runCatching { state.kidsPickerCategories(type) }.also { ensureActive() }.getOrNull() ?: emptyList()
    }
    // An empty selection means the type is filled automatically, which drives both the badge and
    // every checkbox below.
    val chosen = state.homeCategoriesFor(type)

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(16.dp))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The 999dp radius turns the badge into a pill. With nothing chosen it shows the auto
            // label on bg2, and with, say, 3 ids chosen it shows tr("s2_home_content_count", 3) in
            // accent on accentSoft.
            Box(
                Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (chosen.isEmpty()) NasaColors.bg2 else NasaColors.accentSoft)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            ) {
                Text(
                    if (chosen.isEmpty()) tr("s_home_content_auto") else tr("s2_home_content_count", chosen.size),
                    color = if (chosen.isEmpty()) NasaColors.text2 else NasaColors.accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The chevron mirrors expanded and has no content description, so the header row's
            // title is what identifies the control.
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(20.dp), tint = NasaColors.text2)
        }
        // Only the list UI depends on expanded, since the load above runs as soon as the section
        // is composed, even while collapsed.
        if (expanded) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(NasaColors.line))
            val cats = categories
            // Null means the load has not finished, and empty means it finished with nothing or
            // failed.
            if (cats == null) {
                Text(tr("loading"), Modifier.padding(16.dp), color = NasaColors.text2, fontSize = 12.sp)
            } else if (cats.isEmpty()) {
                Text(tr("s_kids_no_categories"), Modifier.padding(16.dp), color = NasaColors.text2, fontSize = 12.sp)
            } else {
                // A row is checked when its id is in the chosen selection. Tapping it only calls
                // toggleHomeCategory, and the checkbox changes once the selection read above
                // returns the new value.
                cats.forEach { cat ->
                    val checked = chosen.contains(cat.id)
                    Row(
                        Modifier.fillMaxWidth().clickable { state.toggleHomeCategory(type, cat.id) }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank category name falls back to the untitled label, so every row
                        // still has visible text.
                        Text(
                            cat.name.ifBlank { tr("s_livetv_untitled") },
                            Modifier.weight(1f),
                            color = NasaColors.text1,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Box(
                            Modifier.size(24.dp).clip(RoundedCornerShape(7.dp))
                                .background(if (checked) NasaColors.accent else NasaColors.bg2)
                                .border(1.dp, if (checked) NasaColors.accent else NasaColors.line, RoundedCornerShape(7.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The check glyph is tinted bg0 so it stands out against the accent
                            // fill of a checked box.
                            if (checked) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = NasaColors.bg0)
                        }
                    }
                }
            }
        }
    }
}
