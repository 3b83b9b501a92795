package com.example.iptv.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** A single small icon tile. `detail` is an optional extra line under the label. */
internal class SmallTileItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val detail: String? = null,
    val onClick: () -> Unit,
)
