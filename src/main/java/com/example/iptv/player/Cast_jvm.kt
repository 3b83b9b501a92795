package com.example.iptv.player

import androidx.compose.runtime.Composable

/** Desktop has no OS-level Cast sender; hand the URL to the default player. */
@Composable
fun rememberCastLauncher(): CastLauncher? = DesktopCastLauncher
