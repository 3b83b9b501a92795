package com.example.iptv.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The height the app shell's floating top bar covers above the screen content; 0 when the shell
 * draws no overlay bar.
 */
val LocalShellTopSpace = compositionLocalOf { 0.dp }

/** Leaves room for the shell's top bar at the start of a scrolling screen. */
@Composable
fun ShellTopLeadIn() {
    val space: Dp = LocalShellTopSpace.current
    // A zero inset adds no spacer, so screens without an overlay bar lose no space.
    if (space > 0.dp) Spacer(Modifier.height(space))
}
