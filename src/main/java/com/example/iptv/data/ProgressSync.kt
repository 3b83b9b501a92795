package com.example.iptv.data

/**
 * Tombstone keys for a progress entry: a url key (`u:`) when the url is not
 * blank, and a series key (`s:`) when the series id is known.
 */
fun progressKeys(url: String, seriesId: Int?): List<String> =
    listOfNotNull(
        url.takeIf { it.isNotBlank() }?.let { "u:$it" },
        seriesId?.let { "s:$it" },
    )

/**
 * Keys come from the row's own url and seriesId, so a row healed with a seriesId also matches
 * series tombstones.
 */
fun progressKeysOf(wp: WatchProgress): List<String> = progressKeys(wp.url, wp.seriesId)

/**
 * True when any of [keys] has a removal tombstone at/after [at].
 */
fun progressRemoved(keys: List<String>, at: Long, removed: Map<String, Long>): Boolean =
    keys.any { k -> removed[k]?.let { it >= at } == true }

/**
 * Progress removals carry a tombstone (timestamp): a resume row is dropped only
 * if its removal is at/after its last-watched time, letting a later re-watch
 * win. Tombstones older than ~90 days are pruned and at most
 * [PROGRESS_TOMBSTONE_CAP] of the newest are kept.
 */
const val PROGRESS_TOMBSTONE_TTL_SECONDS = 90L * 24 * 60 * 60
const val PROGRESS_TOMBSTONE_CAP = 300

/**
 * Blank remote keys are skipped. On a tie the local time is kept, because only a strictly newer
 * remote time replaces it.
 */
fun mergeProgressTombstones(
    local: Map<String, Long>,
    remote: List<ProgressRemoval>,
    now: Long,
): Map<String, Long> {
    val out = local.toMutableMap()
    remote.forEach { res ->
        if (res.k.isNotBlank()) {
            val prev = out[res.k]
            if (prev == null || res.at > prev) {
                out[res.k] = res.at
            }
        }
    }
    return pruneProgressTombstones(out, now)
}

fun pruneProgressTombstones(removed: Map<String, Long>, now: Long): Map<String, Long> {
    // The TTL is in seconds, so now and all tombstone times must be seconds too.
    val cutoff = now - PROGRESS_TOMBSTONE_TTL_SECONDS
    // When nothing is over the cap or expired, the same map instance is returned without copying.
    if (removed.size <= PROGRESS_TOMBSTONE_CAP && removed.values.all { it >= cutoff }) return removed
    // Expired tombstones are dropped before the cap applies. Among 310 live ones, the 300 newest
    // remain.
    return removed.entries.filter { it.value >= cutoff }
        .sortedByDescending { it.value }
        .take(PROGRESS_TOMBSTONE_CAP)
        .associate { it.key to it.value }
}

/**
 * Pure removal of the watch-progress entries a delete should drop, plus a
 * tombstone per removed item:
 *  - the entry with exactly [url];
 *  - if that entry has a seriesId, every entry of the same series.
 *
 * Returns the kept list + updated tombstones. [now] = the delete time.
 */
fun removeWatchProgress(
    list: List<WatchProgress>,
    removed: Map<String, Long>,
    url: String,
    now: Long,
): Pair<List<WatchProgress>, Map<String, Long>> {
    val anchor = list.firstOrNull { it.url == url }
    val seriesId = anchor?.seriesId
    // Exact url always goes; series siblings only when they share the seriesId.
    val gone = list.filter { it.url == url || (seriesId != null && it.seriesId == seriesId) }
    // With no entry at url the anchor is null and nothing matches, so the inputs come back
    // unchanged and no tombstone is added.
    if (gone.isEmpty()) return list to removed
    // Tombstone EVERY removed entry's keys (siblings included), so each can be
    // re-filtered by key against a later remote bookmark.
    val keys = gone.flatMap { progressKeysOf(it) }.toSet()
    val kept = list.filterNot { it in gone }
    // New keys overwrite older times for the same key with now.
    val updated = pruneProgressTombstones(removed + keys.associateWith { now }, now)
    return kept to updated
}

/**
 * Finishing an item tombstones its url key at [now], unless a tombstone for
 * that key already exists.
 */
fun finishWatchProgress(
    removed: Map<String, Long>,
    url: String,
    now: Long,
): Map<String, Long> {
    // A blank url yields no key, so nothing is tombstoned.
    val key = progressKeys(url, seriesId = null).firstOrNull() ?: return removed
    // An existing tombstone keeps its earlier time and is not pushed forward to now.
    if (removed.containsKey(key)) return removed
    return pruneProgressTombstones(removed + (key to now), now)
}

/**
 * Clear every removal tombstone that a fresh local bookmark would otherwise
 * lose to: both the url key and the series key.
 */
fun rewatchWatchProgress(
    removed: Map<String, Long>,
    url: String,
    seriesId: Int?,
): Map<String, Long> {
    val keys = progressKeys(url, seriesId)
    // Both keys are cleared together. Leaving the series key would still hide the url's row
    // through progressRemoved.
    return if (keys.any(removed::containsKey)) removed - keys.toSet() else removed
}

/**
 * One Continue-Watching card per series (exact seriesId): each series'
 * latest bookmark, ordered where the series' first bookmark sits. Entries
 * without a seriesId are kept as they are.
 */
fun continueWatchingCards(list: List<WatchProgress>): List<WatchProgress> {
    // Example: [A(s1, at=5), B(no series), C(s1, at=9)] gives [C, B]. C replaces A but takes A's
    // slot.
    val shown = LinkedHashMap<Int, WatchProgress>()
    list.forEach { progress ->
        val seriesId = progress.seriesId ?: return@forEach
        val best = shown[seriesId]
        // A best entry without a timestamp is never replaced.
        if (best == null || (best.at > 0L && progress.at > best.at)) {
            shown[seriesId] = progress
        }
    }
    val seenSeries = LinkedHashSet<Int>()
    return list.mapNotNull { progress ->
        val seriesId = progress.seriesId ?: return@mapNotNull progress
        // getValue cannot miss, because the first pass put every seriesId that appears in list
        // into shown.
        if (seenSeries.add(seriesId)) shown.getValue(seriesId) else null
    }
}

/**
 * True for an entry without a seriesId whose url (query stripped) has a
 * `series` segment fourth from the end.
 */
fun isSeriesLessEpisode(wp: WatchProgress): Boolean =
    wp.seriesId == null &&
        wp.url.substringBefore('?').split('/')
            .let { segments -> segments.size >= 4 && segments[segments.size - 4] == "series" }

/**
 * Pure reconciliation of remote watch progress + removals over local watch
 * progress + tombstones. Removals block a remote bookmark that isn't newer
 * than the tombstone; a series-less `/series/` remote bookmark is never
 * adopted; local seriesId-less bookmarks take the seriesId of a remote row
 * with the same url. The most advanced position wins; at most 20 entries are
 * kept.
 */
fun mergeRemoteProgress(
    local: List<WatchProgress>,
    removed: Map<String, Long>,
    remote: List<WatchProgress>,
    remoteRemovals: List<ProgressRemoval>,
    now: Long,
): ProgressMerge {
    // Remote removals are merged first so that both local and remote rows are checked against the
    // combined tombstones.
    val tombstones = mergeProgressTombstones(removed, remoteRemovals, now)
    val healUrl = remote.mapNotNull { w -> w.seriesId?.let { w.url to it } }.toMap()
    // Healing runs before the removal filter, so a healed row is also checked against its new
    // series key.
    val healed = local.map { w ->
        if (w.seriesId == null) {
            healUrl[w.url]?.let { w.copy(seriesId = it) } ?: w
        } else w
    }.filterNot { progressRemoved(progressKeysOf(it), it.at, tombstones) || isSeriesLessEpisode(it) }
    val byUrl = LinkedHashMap<String, WatchProgress>()
    // A later local duplicate of a url overwrites the earlier one but keeps the first slot.
    healed.forEach { byUrl[it.url] = it }
    remote.forEach { r ->
        if (!progressRemoved(progressKeysOf(r), r.at, tombstones)) {
            val mine = byUrl[r.url]
            if (mine == null) {
                // Series-less episode rows are never adopted.
                if (!isSeriesLessEpisode(r)) byUrl[r.url] = r
            } else if (r.positionMs > mine.positionMs) {
                // The remote position wins, but a local seriesId is kept and the newer timestamp
                // is kept, so later tombstone checks still compare against the latest watch.
                byUrl[r.url] = r.copy(
                    seriesId = mine.seriesId ?: r.seriesId,
                    at = maxOf(r.at, mine.at),
                )
            }
        }
    }
    // Order is local rows first, then newly adopted remote rows, so the cut to 20 drops the remote
    // additions first.
    return ProgressMerge(byUrl.values.take(20), tombstones)
}
