/*
 * Turns immersive mode and app fullscreen off when its effect is disposed.
 */
package com.example.iptv.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.iptv.player.setAppFullscreen
import com.example.iptv.player.setImmersiveMode
import com.example.iptv.player.setLandscapeLock

internal class ImmersiveModeDisposer(
    private val isTv: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        setImmersiveMode(false)
        // The landscape lock is released only when isTv is false.
        if (!isTv) setLandscapeLock(false)
        setAppFullscreen(false)
    }
}
