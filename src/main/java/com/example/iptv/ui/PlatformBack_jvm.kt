package com.example.iptv.ui

import androidx.compose.runtime.Composable

/** Pas de bouton Retour de télécommande côté desktop : raccourci inerte. */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit
