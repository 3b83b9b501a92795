package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

/**
 * Header row of a category detail view: a back-to-categories button, the category
 * title and, when [onToggleFollow] is given, a follow toggle.
 */
@Composable
private fun CategoryHeader(
    name: String,
    onBack: () -> Unit,
    following: Boolean = false,
    onToggleFollow: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(NasaColors.bg2)
                .border(1.dp, NasaColors.line, RoundedCornerShape(10.dp))
                .clickable(onClick = onBack)
                .padding(start = 6.dp, end = 12.dp, top = 7.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is the only control that always shows, and its icon carries a
            // description so the action is announced, not just the label.
            Icon(
                Icons.Filled.ChevronLeft,
                contentDescription = "Back to categories",
                tint = NasaColors.text1,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(2.dp))
            Text(
                text = tr("s_catbrowser_categories"),
                color = NasaColors.text1,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width left after the back button and toggle, and the
        // single-line ellipsis keeps a long name from pushing the toggle off the row.
        Text(
            text = name,
            color = NasaColors.text0,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The follow toggle is drawn only when onToggleFollow is given, so following has no effect
        // on screen without it.
        if (onToggleFollow != null) {
            Spacer(Modifier.width(10.dp))
            // Fill, border, icon and text colours all switch to the accent palette together when
            // following is true, so the toggle reads as active in one glance.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (following) NasaColors.accentSoft else NasaColors.bg2)
                    .border(
                        1.dp,
                        if (following) NasaColors.accent else NasaColors.line,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable(onClick = onToggleFollow)
                    .padding(start = 8.dp, end = 12.dp, top = 7.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label next to this icon already names the follow state, so the icon has no
                // description of its own.
                Icon(
                    if (following) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsNone,
                    contentDescription = null,
                    tint = if (following) NasaColors.accent else NasaColors.text1,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (following) tr("follow_following") else tr("follow_follow"),
                    color = if (following) NasaColors.accent else NasaColors.text1,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
