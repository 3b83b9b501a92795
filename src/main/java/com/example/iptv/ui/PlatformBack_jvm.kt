package com.example.iptv.ui

import androidx.compose.runtime.Composable

/** No remote-control Back button on desktop: an inert shortcut. */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit
