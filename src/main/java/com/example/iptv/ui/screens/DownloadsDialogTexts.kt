package com.example.iptv.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

/**
 * Holds dialog text lambdas as single shared values that never capture state, so every use passes
 * the same instance. Each calls tr when it composes rather than at creation, so the text follows
 * the current translation. Titles use 18sp bold text0, while the body uses 13sp text2.
 */
object DownloadsDialogTexts {
    // Title of the "delete all downloads" dialog
    val deleteAllTitle: @Composable () -> Unit = {
        Text(
            text = tr("s_downloads_delete_all_title"),
            color = NasaColors.text0,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Body text of the "delete all downloads" dialog
    val deleteAllBody: @Composable () -> Unit = {
        Text(
            text = tr("s_downloads_delete_all_body"),
            color = NasaColors.text2,
            fontSize = 13.sp
        )
    }

    // Title of the single-download delete dialog
    val deleteTitle: @Composable () -> Unit = {
        Text(
            text = tr("s_downloads_delete_title"),
            color = NasaColors.text0,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
