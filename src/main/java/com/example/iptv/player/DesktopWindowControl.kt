package com.example.iptv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 桌面窗口的全屏状态 */
object DesktopWindowControl {
    /**
     * Compose state, so readers recompose when fullscreen toggles.
     */
    var fullscreen by mutableStateOf(false)
}
