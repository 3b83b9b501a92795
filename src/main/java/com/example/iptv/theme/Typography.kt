/*
 * Builds a Material 3 Typography in which every style uses the platform default font family. The
 * display and headline styles are heavy and set with negative letter spacing. The title and body
 * styles keep the default tracking, and the label styles are small with positive spacing. Each
 * call to nasaTypography returns a newly assembled set, and the size locals below are shared so
 * that several roles agree on one size.
 */
package com.example.iptv.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * All fifteen styles reference this family, so changing it here restyles the whole scale at once.
 */
private val Default = FontFamily.Default

/**
 * Builds a new Typography on every call rather than holding a single instance, which allocates
 * fifteen TextStyle objects each time.
 */
fun nasaTypography(): Typography {
    // Several roles reuse these sizes and differ only in weight, line height and tracking. For
    // example, 12 sp serves titleSmall, bodySmall and labelLarge, and 14 sp serves titleMedium and
    // bodyLarge.
    val size14 = 14.sp
    val size13 = 13.sp
    val size12 = 12.sp
    val size11 = 11.sp
    val size10 = 10.sp
    // Line heights sit a few sp above the font size, so bodyLarge's 14 sp text on a 22 sp line
    // leaves 8 sp of leading. Large styles tighten their tracking, with displayLarge at 56 sp set
    // to -2 sp, while labelSmall at 10 sp is spread by 1.5 sp.
    return Typography(
        displayLarge = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Black,
            fontSize = 56.sp,
            lineHeight = 60.sp,
            letterSpacing = (-2.0).sp
        ),
        displayMedium = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Black,
            fontSize = 42.sp,
            lineHeight = 46.sp,
            letterSpacing = (-1.5).sp
        ),
        displaySmall = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 32.sp,
            lineHeight = 36.sp,
            letterSpacing = (-1.0).sp
        ),
        headlineLarge = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 28.sp,
            lineHeight = 32.sp,
            letterSpacing = (-1.0).sp
        ),
        headlineMedium = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp,
            lineHeight = 28.sp,
            letterSpacing = (-0.5).sp
        ),
        headlineSmall = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            letterSpacing = (-0.3).sp
        ),
        titleLarge = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            lineHeight = 22.sp,
            letterSpacing = (-0.2).sp
        ),
        titleMedium = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.SemiBold,
            fontSize = size14,
            lineHeight = 20.sp
        ),
        titleSmall = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.SemiBold,
            fontSize = size12,
            lineHeight = 16.sp
        ),
        bodyLarge = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Normal,
            fontSize = size14,
            lineHeight = 22.sp
        ),
        bodyMedium = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Normal,
            fontSize = size13,
            lineHeight = 20.sp
        ),
        bodySmall = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Normal,
            fontSize = size12,
            lineHeight = 18.sp
        ),
        labelLarge = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.SemiBold,
            fontSize = size12,
            lineHeight = 16.sp,
            letterSpacing = 0.5.sp
        ),
        labelMedium = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.SemiBold,
            fontSize = size11,
            lineHeight = 14.sp,
            letterSpacing = 1.sp
        ),
        labelSmall = TextStyle(
            fontFamily = Default,
            fontWeight = FontWeight.Bold,
            fontSize = size10,
            lineHeight = 14.sp,
            letterSpacing = 1.5.sp
        )
    )
}
