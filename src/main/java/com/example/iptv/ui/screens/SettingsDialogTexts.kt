/*
 * Keeps dialog heading and message lambdas as top-level values, so callers can pass them wherever
 * a composable slot is expected. Each lambda calls tr with its key only when it composes, not when
 * the value is created. The headings share one style: bold 18sp text in NasaColors.text0.
 */
package com.example.iptv.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

internal val favShareTitle = 
            @Composable {
                Text(tr("s_settings_favshare"), color = NasaColors.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

internal val favImportTitle = 
            @Composable {
                Text(tr("s_settings_favimport"), color = NasaColors.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

internal val speedTestTitle = 
            @Composable {
                Text(tr("s_settings_speed_test"), color = NasaColors.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

internal val iconConfirmTitle = 
            @Composable {
                Text(tr("s_settings_icon_confirm_title"), color = NasaColors.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

/**
 * Unlike the headings, this message uses 13sp text in NasaColors.text1 at the default weight.
 */
internal val iconConfirmBody = 
            @Composable {
                Text(tr("s_settings_icon_confirm_body"), color = NasaColors.text1, fontSize = 13.sp)
            }
