package com.example.iptv.data

/**
 * Membership index over the saved-title set, built once from a list of
 * downloaded items so each [contains] is a set lookup.
 *
 * A URL matches when:
 *  - its saved-id hash ([downloadId]) is a saved id, or
 *  - its stream-tail [downloadStreamKey] matches a saved key, or
 *  - a saved row without a stream key matches one of its id variants ([variantIds]).
 */
class SavedDownloadIndex private constructor(
    private val ids: Set<String>,
    private val keys: Set<String>,
    private val keylessIds: Set<String>,
) {
    operator fun contains(url: String): Boolean {
        // An empty index matches nothing, since every saved row adds its id to ids.
        if (url.isBlank() || ids.isEmpty()) return false
        if (downloadId(url) in ids) return true
        val key = downloadStreamKey(url)
        if (key.isEmpty()) return false
        if (key in keys) return true
        // Variant ids are checked only against saved rows with no stream key, so a row that has a
        // key never matches through a variant; a blank stream key stops the check above before any
        // variant is tried.
        if (keylessIds.isEmpty() || variantIds(url).none { it in keylessIds }) return false
        return true
    }

    companion object {
        /**
         * Builds all three sets in one pass per set; later contains calls do no list scans.
         */
        fun of(items: List<DownloadedItem>): SavedDownloadIndex = SavedDownloadIndex(
            ids = items.mapTo(HashSet()) { it.id },
            keys = items.mapNotNullTo(HashSet()) { it.streamKey.takeIf { k -> k.isNotEmpty() } },
            keylessIds = items.filter { it.streamKey.isEmpty() }.mapTo(HashSet()) { it.id },
        )
    }
}
