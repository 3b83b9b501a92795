/*
 * Holds the display data and optional behavior for one settings row, with the accent defaulting to
 * the theme's accent color.
 */
package com.example.iptv.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.iptv.theme.NasaColors

internal data class SettingItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val accent: Color = NasaColors.accent,
    val onClick: (() -> Unit)? = null,
    val toggled: Boolean? = null,
    val descriptionLines: Int = 1,
)
