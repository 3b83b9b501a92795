package com.example.iptv.player

// Kind of skip pill shown on the player.
enum class SkipPill { Intro, Ahead }
