package com.example.iptv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** The label of a digit key, drawn in the color the key passes in. */
internal fun digitKeyLabel(d: String): @Composable (Color) -> Unit = { color ->
    KeyLabel(d, color, 19.sp)
}
