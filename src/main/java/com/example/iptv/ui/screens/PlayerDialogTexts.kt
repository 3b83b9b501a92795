/*
 * Holds a composable lambda for the continue-watching heading: its text is looked up through tr
 * each time it composes, and it is drawn as bold 18sp text in NasaColors.text0.
 */
package com.example.iptv.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

internal val continueWatchingTitle = 
            @Composable {
                Text(tr("s_player_continue_watching"), color = NasaColors.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
