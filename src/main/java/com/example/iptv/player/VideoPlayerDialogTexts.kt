/*
 * Holds themed, localized text composables for the video player's dialogs.
 */
package com.example.iptv.player

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

/**
 * Each entry is a composable lambda, so translation resolves at composition time.
 */
object VideoPlayerDialogTexts {
    // Title of the jump-to-time dialog.
    val jumpToTimeTitle: @Composable () -> Unit = {
        Text(text = tr(key = "s_videoplayer_jump_to_time"), color = NasaColors.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
