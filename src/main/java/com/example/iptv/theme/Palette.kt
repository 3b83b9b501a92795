package com.example.iptv.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme palette: light/dark flag plus the colors of one theme.
 */
class Palette(
    val isLight: Boolean,
    val bg0: Color, val bg1: Color, val bg2: Color, val bg3: Color,
    val line: Color,
    val text0: Color, val text1: Color, val text2: Color, val text3: Color,
    val accent: Color, val accentShade: Color,
    val accentSoft: Color, val accentGlow: Color,
    val danger: Color, val dangerSoft: Color,
    val info: Color, val infoSoft: Color,
    val warning: Color, val warningSoft: Color,
    val gold: Color,
)
