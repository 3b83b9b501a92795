package com.example.iptv.ui.screens

/**
 * Holds one row of the new-items list; seriesId is only set when isSeries is true.
 */
private class NewRow(
    val title: String,
    val imageUrl: String?,
    val at: Long,
    val isSeries: Boolean,
    val seriesId: Int?,
    val onClick: () -> Unit,
)
