package com.example.iptv.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, two features with the same icon and keys are equal.
 */
private data class Feature(val icon: ImageVector, val titleKey: String, val descKey: String)
