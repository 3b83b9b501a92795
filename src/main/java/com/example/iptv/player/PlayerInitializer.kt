package com.example.iptv.player

// VlcjPlayer init, launched from rememberPlayer.
internal fun initializePlayer(player: VlcjPlayer) {
    // Runs from rememberPlayer, before PlayerRelease can release this same player.
    player.initialize()
}
