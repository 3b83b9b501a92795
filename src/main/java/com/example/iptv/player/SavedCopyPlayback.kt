package com.example.iptv.player

/**
 * The URL the player engine should actually open for [activeUrl]: the saved copy
 * when this title has one, otherwise the address itself.
 *
 * Live channels are never routed through the saved-copies table.
 */
fun engineUrlFor(activeUrl: String?, isVod: Boolean, savedCopyOf: (String) -> String?): String? {
    // Blank or null addresses and live channels pass through unchanged, so the lookup runs only
    // for a real VOD address.
    if (activeUrl.isNullOrBlank() || !isVod) return activeUrl
    // An address already in the download scheme names a stored payload by itself and is passed
    // through unchanged.
    if (activeUrl.startsWith(DOWNLOAD_SCHEME)) return activeUrl
    // When no saved copy exists the address itself is played, so the result is null only when
    // activeUrl is null.
    return savedCopyOf(activeUrl) ?: activeUrl
}

/**
 * True when the engine is to play the saved copy rather than the address itself: the engine
 * URL differs from the address and carries the download scheme.
 */
fun playsSavedCopyFor(activeUrl: String?, engineUrl: String?): Boolean {
    return activeUrl != null && engineUrl != null &&
        engineUrl != activeUrl && engineUrl.startsWith(DOWNLOAD_SCHEME)
}

/** The scheme a stored-payload address carries. */
private const val DOWNLOAD_SCHEME = "streameowdl://"

/**
 * Whether the saved copy the player just opened is actually readable, judged from the player
 * state: false on an error, true once a duration is known or playback runs.
 * Null means no verdict may be drawn yet.
 */
fun savedCopyOpened(state: PlayerState): Boolean? = when {
    // An error wins over any known duration or playing flag, so a failed open is never reported
    // readable.
    state.error != null -> false
    // Either signal is enough; while both are zero and no error is set, the verdict stays null and
    // callers keep waiting.
    state.durationMs > 0L || state.isPlaying -> true
    else -> null
}
