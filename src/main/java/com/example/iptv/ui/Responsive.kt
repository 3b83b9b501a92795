package com.example.iptv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** "Compact" interface (phone). Defaults to `false`. */
val LocalIsCompact = compositionLocalOf { false }

/** Reduced available height. Defaults to `false`. */
val LocalIsShort = compositionLocalOf { false }

/** TV mode (navigation with the remote control). Defaults to `false`. */
val LocalIsTv = compositionLocalOf { false }

/**
 * Overscan safe area: 16 dp horizontal / 12 dp vertical in TV mode,
 * no margin otherwise.
 */
@Composable
fun overscanPadding(): PaddingValues =
    if (LocalIsTv.current) PaddingValues(horizontal = 16.dp, vertical = 12.dp) else PaddingValues(0.dp)

/** Applies the overscan safe area to the screen's container. */
@Composable
fun Modifier.overscan(): Modifier = padding(overscanPadding())
