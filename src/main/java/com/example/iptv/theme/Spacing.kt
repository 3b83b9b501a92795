package com.example.iptv.theme

import androidx.compose.ui.unit.dp

/** Spacing steps for gaps between elements. */
object Spacing {
    /**
     * The smallest step on the scale: 4 dp.
     */
    val xs = 4.dp
}
