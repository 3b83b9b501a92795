package com.example.iptv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DesktopFloating {
    private var current by mutableStateOf<FloatingRequest?>(null)

    /** Compose 树可直接观察它；写入时同步更新浮窗播放地址 */
    var request: FloatingRequest?
        get() = current
        set(value) {
            current = value
            // Setting null also clears the floating playback URL, keeping both in step.
            FloatingPlayback.url = value?.url
        }
}
