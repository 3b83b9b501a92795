/*
 * Holds the selected theme and optional accent color as Compose snapshot state, and rebuilds the
 * active palette from both on every read.
 */
package com.example.iptv.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object AppThemes {
    var current: AppTheme by mutableStateOf(AppTheme.MidnightLime)
        private set

    var accentOverride: Color? by mutableStateOf(null)
        private set

    val palette: Palette
        get() {
            val override = accentOverride
            if (override != null) {
                // If withAccent returns null, the unmodified palette of the current theme is used.
                paletteOf(current).withAccent(override)?.let { return it }
            }
            return paletteOf(current)
        }

    fun select(theme: AppTheme) {
        current = theme
    }

    fun selectByName(name: String?) {
        // Matches either the enum name or the label, so "OceanBlue" and "Ocean Blue" both select
        // OceanBlue; a null or unknown name falls back to MidnightLime.
        current = AppTheme.entries.firstOrNull { it.name == name || it.label == name } ?: AppTheme.MidnightLime
    }

    fun applyAccentOverride(color: Color?) {
        accentOverride = color
    }

    val all: List<AppTheme>
        get() = AppTheme.entries
}
