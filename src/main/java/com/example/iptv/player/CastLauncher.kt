package com.example.iptv.player

/**
 * Platform Cast capability, exposed to common code via `rememberCastLauncher()`.
 * Callers branch on [canMirror], not on the concrete type.
 */
interface CastLauncher {
    /** User-facing verb for the Cast control (e.g. "Open on external player"). */
    val label: String

    /**
     * Whether this launcher can show the OS device/mirror picker. False when
     * it just hands the current playable URL to an external player.
     */
    val canMirror: Boolean

    /**
     * Cast the current playable surface at [url].
     *
     * [mirrorOnly] asks the launcher only to allow a mirror route to be
     * selected, without launching playback elsewhere.
     */
    fun cast(url: String, title: String, isLive: Boolean, mirrorOnly: Boolean): CastOutcome
}
