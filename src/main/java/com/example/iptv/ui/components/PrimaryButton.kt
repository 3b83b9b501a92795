/*
 * Provides the app's three tappable controls: a filled accent button, a round icon button and a
 * selectable chip. Each one passes its tap handler to tapScale together with the same shape it
 * clips to. None of them keeps state; the chip's look depends only on the selected flag the caller
 * passes.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.theme.NasaColors

/** The accent call-to-action: a filled pill with an optional leading [icon]. */
@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The height is fixed at 48dp. The width comes from the content plus 20dp on each side unless
    // the caller's modifier sets one.
    Row(
        modifier
            .height(48.dp)
            .tapScale(shape = RoundedCornerShape(12.dp), onClick = onClick)
            .clip(RoundedCornerShape(12.dp))
            .background(NasaColors.accent)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon the spacer is skipped as well, so the text is centred on its own.
        if (icon != null) {
            Icon(icon, null, tint = NasaColors.bg0, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        // Drawn in bg0 on the accent fill, the same as the icon tint, and limited to one line.
        Text(text, color = NasaColors.bg0, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A round, borderless icon button on a faint backdrop; [content] draws the icon. */
@Composable
fun GhostIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The 55% bg0 backdrop keeps the button visible over images. The size comes only from the
    // caller's modifier.
    Box(
        modifier
            .tapScale(shape = CircleShape, onClick = onClick)
            .clip(CircleShape)
            .background(NasaColors.bg0.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // Sets LocalContentColor to text0, so an Icon with no tint of its own draws in text0;
        // callers such as the favourite heart give an explicit tint instead.
        CompositionLocalProvider(LocalContentColor provides NasaColors.text0) { content() }
    }
}

/** A sort/filter chip; [selected] fills it with the accent. */
@Composable
fun GenreChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 999dp corner radius is larger than any chip, so both ends come out fully round as a
    // pill.
    Box(
        modifier
            .tapScale(shape = RoundedCornerShape(999.dp), onClick = onClick)
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) NasaColors.accent else NasaColors.bg2)
            .border(1.dp, if (selected) NasaColors.accent else NasaColors.line, RoundedCornerShape(999.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // The text is dark bg0 on the accent fill when selected, and the muted text1 otherwise.
        Text(
            label,
            color = if (selected) NasaColors.bg0 else NasaColors.text1,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
