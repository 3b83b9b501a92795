package com.example.iptv.ui.components

import androidx.compose.ui.input.key.KeyEvent

// The JVM key event carries no auto-repeat flag.
fun KeyEvent.autoRepeat(): Boolean? = null

// Same for the cancel flag; the guard falls back to timing.
fun KeyEvent.canceledRelease(): Boolean? = null
