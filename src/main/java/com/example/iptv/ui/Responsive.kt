package com.example.iptv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Interface "compacte" (téléphone). Vaut `false` par défaut. */
val LocalIsCompact = compositionLocalOf { false }

/** Hauteur disponible réduite. Vaut `false` par défaut. */
val LocalIsShort = compositionLocalOf { false }

/** Mode TV (navigation à la télécommande). Vaut `false` par défaut. */
val LocalIsTv = compositionLocalOf { false }

/**
 * Zone sûre de surbalayage : 16 dp horizontal / 12 dp vertical en mode TV,
 * aucune marge sinon.
 */
@Composable
fun overscanPadding(): PaddingValues =
    if (LocalIsTv.current) PaddingValues(horizontal = 16.dp, vertical = 12.dp) else PaddingValues(0.dp)

/** Applique la zone sûre de surbalayage au conteneur de l'écran. */
@Composable
fun Modifier.overscan(): Modifier = padding(overscanPadding())
