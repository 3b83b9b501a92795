package com.example.iptv.ui.components

/**
 * One slide of a featured carousel. Optional fields (rating, year,
 * category, favourite) are nullable/defaulted.
 */
class FeaturedSlide(
    val title: String,
    val imageUrl: String?,
    val subtitle: String,
    val badge: String,
    val onClick: () -> Unit,
    val backdropUrl: String? = null,
    val rating: Double? = null,
    val year: String? = null,
    val categoryName: String? = null,
    val isFavorite: Boolean = false,
    val onToggleFavorite: (() -> Unit)? = null,
    val onDetails: (() -> Unit)? = null,
)
