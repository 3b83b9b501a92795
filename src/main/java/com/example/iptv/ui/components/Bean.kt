package com.example.iptv.ui.components

/**
 * Immutable value type, so two instances with equal cx, cy and r compare equal.
 */
private data class Bean(val cx: Float, val cy: Float, val r: Float)
