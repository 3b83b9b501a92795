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
