/*
 * Draws one pill-shaped chip per Language entry in a single row, highlighting the one equal to
 * state.language and calling state.changeLanguage when a chip is tapped. compactChips shrinks both
 * padding and font size.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.i18n.Language
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors

/** Language selector chips. */
@Composable
fun LanguageChips(state: AppState, compactChips: Boolean = false) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow the enum's declaration order, so adding a Language entry adds a chip.
        Language.entries.forEach { lang ->
            val active = state.language == lang
            // The 999 dp radius is more than half any chip's height, so both ends come out fully
            // round; clickable sits before padding, so the padded area is also tappable.
            Box(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) NasaColors.accentSoft else NasaColors.bg2)
                    .border(1.dp, if (active) NasaColors.accent else NasaColors.line, RoundedCornerShape(999.dp))
                    .clickable { state.changeLanguage(lang) }
                    .padding(horizontal = if (compactChips) 11.dp else 14.dp, vertical = if (compactChips) 6.dp else 8.dp),
            ) {
                // With compactChips, text is 12 sp instead of 13 sp and padding 11 by 6 dp instead
                // of 14 by 8 dp.
                Text(
                    lang.label,
                    color = if (active) NasaColors.accent else NasaColors.text1,
                    fontSize = if (compactChips) 12.sp else 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
