package com.example.iptv.state

/** The "Start screen" setting. */
enum class StartScreen { Home, LiveTv, LastChannel }
