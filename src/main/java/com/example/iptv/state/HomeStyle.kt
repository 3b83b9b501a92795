package com.example.iptv.state

/**
 * Two visual directions for the home screen: [Modern] (the default) and [Classic].
 *
 * Identified by its string [key]; an unknown key, or no saved choice yet, falls back to [Modern].
 */
enum class HomeStyle(val key: String) {
    Modern("modern"),
    Classic("classic");

    companion object {
        /**
         * A null or unrecognised key, such as one saved by a removed style, resolves to Modern.
         */
        fun fromKey(key: String?): HomeStyle = entries.firstOrNull { it.key == key } ?: Modern
    }
}

/** Picks the launch destination: the last channel wins over Live TV, otherwise Home. */
fun startScreenOf(autoOpenLastChannel: Boolean, startOnLiveTv: Boolean): StartScreen =
    when {
        // Order matters: when both flags are set, the last channel opens rather than Live TV.
        autoOpenLastChannel -> StartScreen.LastChannel
        // Live TV applies only when auto-opening the last channel is off.
        startOnLiveTv -> StartScreen.LiveTv
        else -> StartScreen.Home
    }

/**
 * Whether the one-time "Modern or Classic?" home-screen prompt should be shown right now.
 *
 * Only when it hasn't been asked yet, the user is on the home screen and signed in, it isn't a
 * demo or kids session, and no other dialog is up.
 */
fun isHomeStylePromptDue(
    asked: Boolean,
    onHome: Boolean,
    signedIn: Boolean,
    demoMode: Boolean,
    kidsMode: Boolean,
    otherDialogUp: Boolean,
): Boolean = !asked && onHome && signedIn && !demoMode && !kidsMode && !otherDialogUp
