package com.example.iptv.player

import java.awt.Desktop
import java.net.URI

/**
 * Desktop "cast" is a handoff, not a stream: there is no in-process Cast
 * sender, so the current playable URL is opened with the OS default handler.
 */
object DesktopCastLauncher : CastLauncher {
    override val label: String = "Open on external player"

    // This launcher always hands the URL off to another app; it never shows
    // the OS device/mirror picker.
    override val canMirror: Boolean = false

    override fun cast(
        url: String,
        title: String,
        isLive: Boolean,
        mirrorOnly: Boolean,
    ): CastOutcome {
        // A mirror-only request wants the OS picker, which is never hosted here.
        if (mirrorOnly) return CastOutcome.None
        // A malformed URL or a failed browse call is caught and reported as None.
        return runCatching {
            // Both checks are needed: desktop support alone does not guarantee the BROWSE action.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
                CastOutcome.ExternalApp
            } else {
                CastOutcome.None
            }
        }.getOrDefault(CastOutcome.None)
    }
}
