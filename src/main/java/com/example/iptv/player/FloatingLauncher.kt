package com.example.iptv.player

/**
 * 浮窗入口：按地址、标题、是否直播和起播位置打开浮窗。
 */
fun interface FloatingLauncher {
    /**
     * positionMs is the start position in milliseconds.
     */
    fun open(url: String, title: String, isLive: Boolean, positionMs: Long)

    /**
     * 是否运行在 pops 宿主里（默认 false）。
     */
    val popsHostScreen: Boolean
        get() = false
}
