package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.FollowAlert
import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.IptvRepository
import com.example.iptv.data.NOTIF_SAMPLE_LINES
import com.example.iptv.data.probeFollow
import com.example.iptv.data.showLocalNotification
import com.example.iptv.i18n.translate

/** Probe each followed show on [src] and record an alert for any that gained items. Best-effort: a
 *  failed probe for one show is skipped, and the snapshot write is skipped if the active source
 *  changed mid-probe (tokens/snapshots are per-source). */
internal suspend fun AppState.checkFollowsNow(
    targets: Map<String, String>, src: String, repo: IptvRepository,
) {
    var fresh = emptyList<FollowAlert>()
    val computed = mutableMapOf<String, FollowSnapshot>()
    for ((token, name) in targets) {
        val probe = runCatching { probeFollow(repo, token) }.getOrNull() ?: continue
        val cur = probe.snapshot
        val key = "$src|$token"
        // Keys are per source, so the same token on another source keeps its own baseline.
        val prior = followSnapshots[key]   // null = first sighting — baseline only, no alert
        if (prior != null && cur.count > prior.count) {
            val sid = FollowTokens.seriesIdOf(token) ?: 0
            fresh += FollowAlert(
                token, src, FollowTokens.kind(token), name, cur.count - prior.count,
                currentUnixSeconds(), sid, FollowTokens.categoryIdOf(token).orEmpty(), probe.newest,
                fromFavorite = sid != 0 && sid in favoriteSeriesIds,
            )
        }
        // The baseline is recorded even when no alert fires, so the first sighting only sets a
        // count.
        computed[key] = cur
    }
    // Results belong to the source that was probed; if it changed mid-probe, nothing is written or
    // notified.
    if (activeContentSource != src) return
    // Compose the recorded baseline from the current map, never lowering a recorded count.
    val live = followSnapshots.toMutableMap()
    for ((k, cur) in computed) {
        val prior = live[k]
        // Snapshots written concurrently with a higher count win, so a stale probe can't reset the
        // baseline and re-alert.
        if (prior == null || cur.count >= prior.count) live[k] = cur
    }
    followSnapshots = live
    if (fresh.isNotEmpty()) {
        // Merge into the current inbox: an existing alert for the same source and token adds up
        // the counts.
        val merged = followInbox.toMutableList()
        for (f in fresh) {
            val i = merged.indexOfFirst { it.source == f.source && it.token == f.token }
            // For example, an unread alert for 2 items plus a new one for 3 becomes one alert for
            // 5, taking the newer timestamp and sample.
            if (i >= 0) merged[i] = f.copy(addedCount = merged[i].addedCount + f.addedCount)
            else merged += f
        }
        // The inbox keeps only the 50 newest alerts.
        followInbox = merged.sortedByDescending { it.at }.take(50)
    }
    persist()
    // One notification per followed show, with up to five sample titles as a preview.
    for (f in fresh) {
        val bodyKey = when (f.kind) {
            "episode" -> "following_new_episodes"
            "series" -> "following_new_series"
            else -> "following_new_movies"
        }
        val count = translate(language, bodyKey).replace("{0}", f.addedCount.toString())
        val body = if (f.fromFavorite)
            "$count · ${translate(language, "following_from_favorites")}" else count
        // The token hash is the notification id, so a later alert for the same show replaces the
        // earlier notification.
        showLocalNotification(f.token.hashCode(), f.title, body, f.token,
            f.sample.take(minOf(f.addedCount, NOTIF_SAMPLE_LINES)))
    }
}
