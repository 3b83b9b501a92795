package com.example.iptv

import com.example.iptv.player.markVideoActive

// Reports to the floating player whether video is currently active.
fun activateVideo(on: Boolean) { markVideoActive(on) }
