/*
 * Exposes the active palette's colors as global tokens; every getter reads AppThemes.palette
 * again, so each access rebuilds the palette from the current theme and accent override instead of
 * caching it.
 */
package com.example.iptv.theme

import androidx.compose.ui.graphics.Color

/**
 * Color tokens that read the currently selected palette, so visual code
 * follows theme changes.
 */
object NasaColors {
    /**
     * Without this annotation the JVM getter for an is-prefixed property would be named isLight;
     * this forces the name getIsLight.
     */
    @get:JvmName("getIsLight")
    val isLight: Boolean
        get() = AppThemes.palette.isLight

    /**
     * These are getters, so a composable that reads them during composition picks up changes to
     * the snapshot state behind AppThemes.palette.
     */
    val bg0: Color      get() = AppThemes.palette.bg0
    val bg1: Color      get() = AppThemes.palette.bg1
    val bg2: Color      get() = AppThemes.palette.bg2
    val bg3: Color      get() = AppThemes.palette.bg3
    val line: Color     get() = AppThemes.palette.line

    val text0: Color    get() = AppThemes.palette.text0
    val text1: Color    get() = AppThemes.palette.text1
    val text2: Color    get() = AppThemes.palette.text2
    val text3: Color    get() = AppThemes.palette.text3

    val accent: Color       get() = AppThemes.palette.accent
    val accentShade: Color      get() = AppThemes.palette.accentShade
    val accentSoft: Color   get() = AppThemes.palette.accentSoft
    val accentGlow: Color   get() = AppThemes.palette.accentGlow

    val danger: Color       get() = AppThemes.palette.danger
    val dangerSoft: Color   get() = AppThemes.palette.dangerSoft

    val info: Color         get() = AppThemes.palette.info
    val infoSoft: Color     get() = AppThemes.palette.infoSoft

    val warning: Color      get() = AppThemes.palette.warning
    val warningSoft: Color  get() = AppThemes.palette.warningSoft

    val gold: Color         get() = AppThemes.palette.gold
}
