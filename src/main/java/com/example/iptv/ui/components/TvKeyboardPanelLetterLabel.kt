package com.example.iptv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** The label of a letter key; Arabic letters ([arabic]) are drawn larger. */
internal fun letterKeyLabel(letter: String, arabic: Boolean): @Composable (Color) -> Unit = { color ->
    KeyLabel(letter, color, if (arabic) 22.sp else 20.sp)
}
