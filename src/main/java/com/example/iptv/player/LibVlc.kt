package com.example.iptv.player

import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/**
 * Finds libVLC through vlcj's native discovery: the system library directories on Linux
 * (x86-64 and Arm64 multiarch), VLC.app on macOS, the VLC install on Windows. Discovery also
 * points VLC_PLUGIN_PATH at the plugins beside the library when it is unset.
 */
internal fun discoverLibVlc(): Boolean = NativeDiscovery().discover()

/**
 * Arguments for the embedded player's factory. libvlc_new refuses the whole set over one option it
 * does not know, so only options libVLC 3 accepts stand here.
 */
internal fun safeVlcArgs(): Array<String> = arrayOf(
    // No libVLC log on the console.
    "--quiet",
    // No media title drawn over the picture, no snapshot thumbnail.
    "--no-video-title-show",
    "--no-snapshot-preview",
)
