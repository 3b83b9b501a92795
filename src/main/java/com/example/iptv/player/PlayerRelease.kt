package com.example.iptv.player

import androidx.compose.runtime.DisposableEffectResult

// Releases the player when rememberPlayer's effect is disposed.
class PlayerRelease(private val player: VlcjPlayer) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and pairs with initializePlayer.
     */
    override fun dispose() {
        player.release()
    }
}
