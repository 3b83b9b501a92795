/*
 * Holds the app's fixed colour palettes, one per AppTheme. It can derive a palette with a
 * user-picked accent from any palette, and it parses hex colour strings. NasaTheme maps the
 * palette from AppThemes.palette onto a Material 3 colour scheme, and isLight alone chooses the
 * light or dark builder. It then wraps content in MaterialTheme with nasaTypography and provides
 * FocusIndication as the indication. Palette values flow one way, from here into NasaTheme, which
 * only reads them.
 */
package com.example.iptv.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.example.iptv.ui.components.FocusIndication
import java.util.Locale

// ── Palette definitions ──────────────────────────────────────────────────────

/** The default palette for each theme. */
fun paletteOf(theme: AppTheme): Palette = when (theme) {
    // The when expression has no else branch, so it must cover every AppTheme value; adding a
    // theme needs a new branch here or the code will not compile.
    AppTheme.MidnightLime -> Palette(
        isLight = false,
        bg0 = Color(0xFF07080A),
        bg1 = Color(0xFF0E1014),
        bg2 = Color(0xFF14171D),
        bg3 = Color(0xFF1B1F27),
        line = Color(0xFF232833),
        text0 = Color(0xFFFFFFFF),
        text1 = Color(0xFFC9CFD9),
        text2 = Color(0xFF7C8493),
        text3 = Color(0xFF4A5160),
        accent = Color(0xFFC6FF3D),
        accentShade = Color(0xFFA8E022),
        accentSoft = Color(0x1FC6FF3D),
        accentGlow = Color(0x73C6FF3D),
        danger = Color(0xFFFF4D6D),
        dangerSoft = Color(0x33FF4D6D),
        info = Color(0xFF4CC9F0),
        infoSoft = Color(0x1F4CC9F0),
        warning = Color(0xFFFFB703),
        warningSoft = Color(0x1FFFB703),
        gold = Color(0xFFFFD166),
    )
    // Only the backgrounds, line and text colours differ from MidnightLime; the accent family,
    // danger, info, warning and gold are the same values.
    AppTheme.OledBlack -> Palette(
        isLight = false,
        bg0 = Color(0xFF000000),
        bg1 = Color(0xFF070708),
        bg2 = Color(0xFF101012),
        bg3 = Color(0xFF18181B),
        line = Color(0xFF26262B),
        text0 = Color(0xFFFFFFFF),
        text1 = Color(0xFFCBCBD2),
        text2 = Color(0xFF8A8A93),
        text3 = Color(0xFF4E4E57),
        accent = Color(0xFFC6FF3D),
        accentShade = Color(0xFFA8E022),
        accentSoft = Color(0x1FC6FF3D),
        accentGlow = Color(0x73C6FF3D),
        danger = Color(0xFFFF4D6D),
        dangerSoft = Color(0x33FF4D6D),
        info = Color(0xFF4CC9F0),
        infoSoft = Color(0x1F4CC9F0),
        warning = Color(0xFFFFB703),
        warningSoft = Color(0x1FFFB703),
        gold = Color(0xFFFFD166),
    )
    // This dark palette differs from MidnightLime in its accent family, danger and info colours;
    // warning and gold stay the same.
    AppTheme.OceanBlue -> Palette(
        isLight = false,
        bg0 = Color(0xFF070B12),
        bg1 = Color(0xFF0C121C),
        bg2 = Color(0xFF121A28),
        bg3 = Color(0xFF1A2334),
        line = Color(0xFF243044),
        text0 = Color(0xFFFFFFFF),
        text1 = Color(0xFFC6D2E2),
        text2 = Color(0xFF7A8699),
        text3 = Color(0xFF49566B),
        accent = Color(0xFF38BDF8),
        accentShade = Color(0xFF0EA5E9),
        accentSoft = Color(0x1F38BDF8),
        accentGlow = Color(0x7338BDF8),
        danger = Color(0xFFFF6B81),
        dangerSoft = Color(0x33FF6B81),
        info = Color(0xFF8B5CF6),
        infoSoft = Color(0x1F8B5CF6),
        warning = Color(0xFFFFB703),
        warningSoft = Color(0x1FFFB703),
        gold = Color(0xFFFFD166),
    )
    // The accent family is the only colour group that differs from MidnightLime apart from the
    // backgrounds, line and text colours.
    AppTheme.Graphite -> Palette(
        isLight = false,
        bg0 = Color(0xFF0B0C0D),
        bg1 = Color(0xFF141517),
        bg2 = Color(0xFF1C1E21),
        bg3 = Color(0xFF26282C),
        line = Color(0xFF32353A),
        text0 = Color(0xFFFFFFFF),
        text1 = Color(0xFFCED2D8),
        text2 = Color(0xFF8B9099),
        text3 = Color(0xFF565B63),
        accent = Color(0xFF9AA2AE),
        accentShade = Color(0xFF7C838F),
        accentSoft = Color(0x1F9AA2AE),
        accentGlow = Color(0x739AA2AE),
        danger = Color(0xFFFF4D6D),
        dangerSoft = Color(0x33FF4D6D),
        info = Color(0xFF4CC9F0),
        infoSoft = Color(0x1F4CC9F0),
        warning = Color(0xFFFFB703),
        warningSoft = Color(0x1FFFB703),
        gold = Color(0xFFFFD166),
    )
    // This is the only palette with isLight = true, so only here does NasaTheme build
    // lightColorScheme with white on-colours.
    AppTheme.Daylight -> Palette(
        isLight = true,
        bg0 = Color(0xFFF4F5F7),
        bg1 = Color(0xFFFFFFFF),
        bg2 = Color(0xFFEDEFF3),
        bg3 = Color(0xFFE1E5EB),
        line = Color(0xFFD5DAE2),
        text0 = Color(0xFF0E1014),
        text1 = Color(0xFF2C3340),
        text2 = Color(0xFF5C6675),
        text3 = Color(0xFF95A0B0),
        accent = Color(0xFF5BA800),
        accentShade = Color(0xFF4C8F00),
        accentSoft = Color(0x225BA800),
        accentGlow = Color(0x335BA800),
        danger = Color(0xFFE11D48),
        dangerSoft = Color(0x22E11D48),
        info = Color(0xFF0284C7),
        infoSoft = Color(0x1F0284C7),
        warning = Color(0xFFB45309),
        warningSoft = Color(0x1FB45309),
        gold = Color(0xFFCA8A04),
    )
}

/** User accent colour customisation: overrides only the accent family on top of the theme palette. */
fun Palette.withAccent(accent: Color): Palette = Palette(
    isLight = isLight,
    bg0 = bg0,
    bg1 = bg1,
    bg2 = bg2,
    bg3 = bg3,
    line = line,
    text0 = text0,
    text1 = text1,
    text2 = text2,
    text3 = text3,
    accent = accent,
    // accentShade, the pressed colour: the accent's RGB darkened to 82%
    accentShade = Color(accent.red * 0.82f, accent.green * 0.82f, accent.blue * 0.82f, accent.alpha),
    accentSoft = accent.copy(alpha = 0.12f),
    accentGlow = accent.copy(alpha = 0.45f),
    danger = danger,
    dangerSoft = dangerSoft,
    info = info,
    infoSoft = infoSoft,
    warning = warning,
    warningSoft = warningSoft,
    gold = gold,
)

/** Parses the "#RRGGBB" or "#AARRGGBB" format. Null when the format does not match. */
fun parseHexColor(hex: String): Color? {
    // Trims whitespace and strips one leading '#'. Uppercasing uses Locale.ROOT, so the result
    // does not depend on the device locale.
    val h = hex.trim().removePrefix("#").uppercase(Locale.ROOT)
    // The digit count alone picks the form: 6 digits get an opaque FF alpha prefix and 8 digits
    // are read as AARRGGBB, so "#1a2b3c" becomes "FF1A2B3C". Any other length, including an empty
    // string, returns null.
    val argb = when (h.length) {
        6 -> "FF$h"
        8 -> h
        else -> return null
    }
    // Parsed as Long because eight hex digits can exceed Int.MAX_VALUE, as "FF1A2B3C" does. Any
    // non-hex character makes toLongOrNull return null.
    val value = argb.toLongOrNull(16) ?: return null
    // Color(Long) reads the value as packed 0xAARRGGBB, which matches the order built above.
    return Color(value)
}

// ── Material 3 colour scheme bridge ──────────────────────────────────────────

@Composable
fun NasaTheme(content: @Composable () -> Unit) {
    // The scheme is rebuilt from this palette on every composition of NasaTheme, so it always
    // matches the current palette value.
    val p = AppThemes.palette
    val scheme = if (p.isLight) {
        // Light mapping: bg0 to bg3 become background, surface, surfaceVariant and outlineVariant
        // in that order. Primary, secondary and error take Color.White as their on-colours.
        lightColorScheme(
            primary = p.accent, onPrimary = Color.White,
            primaryContainer = p.accentSoft, onPrimaryContainer = p.accent,
            secondary = p.info, onSecondary = Color.White,
            background = p.bg0, onBackground = p.text0,
            surface = p.bg1, onSurface = p.text0,
            surfaceVariant = p.bg2, onSurfaceVariant = p.text1,
            error = p.danger, onError = Color.White,
            outline = p.line,
            outlineVariant = p.bg3,
        )
    } else {
        // The dark mapping uses the same slots as the light one, but the on-colours for primary,
        // secondary and error are bg0 instead of white.
        darkColorScheme(
            primary = p.accent, onPrimary = p.bg0,
            primaryContainer = p.accentSoft, onPrimaryContainer = p.accent,
            secondary = p.info, onSecondary = p.bg0,
            background = p.bg0, onBackground = p.text0,
            surface = p.bg1, onSurface = p.text0,
            surfaceVariant = p.bg2, onSurfaceVariant = p.text1,
            error = p.danger, onError = p.bg0,
            outline = p.line,
            outlineVariant = p.bg3,
        )
    }

    // Only the colour scheme and typography are set; the other MaterialTheme parameters keep their
    // defaults.
    MaterialTheme(
        colorScheme = scheme,
        typography = nasaTypography(),
    ) {
        // Nested inside MaterialTheme, so descendants see FocusIndication as LocalIndication, over
        // any indication MaterialTheme provides; clickable and focusable modifiers read it by
        // default.
        CompositionLocalProvider(LocalIndication provides FocusIndication) {
            content()
        }
    }
}
