package com.example.iptv.state

import com.example.iptv.data.FollowSnapshot
import com.example.iptv.data.FollowTokens
import com.example.iptv.data.fetchFollowSnapshot
import com.example.iptv.data.isNewCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppState {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main confines every state
     * write below to a single thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Follows per content source: token -> display name.
    private var allFollows: Map<String, Map<String, String>> = emptyMap()

    // Snapshots keyed by "source|token".
    internal var followSnapshots: Map<String, FollowSnapshot> = emptyMap()

    // Tokens already auto-followed once, per content source.
    private var autoFollowSeeded: Map<String, Set<String>> = emptyMap()

    internal var activeContentSource: String? = null

    // ---------- toggles ----------

    /**
     * Toggle the follow for [token] on the active content source. Following
     * fetches a snapshot in the background; unfollowing drops the snapshot
     * and the inbox alerts for that token.
     */
    fun toggleFollow(token: String, displayName: String) {
        val src = activeContentSource ?: return
        val current = allFollows[src].orEmpty()
        if (token in current) {
            val newFollows = current - token
            allFollows = allFollows + (src to newFollows)
            setFollows(newFollows)
            // The snapshot key must match the "source|token" form used when storing, or the entry
            // is left behind.
            followSnapshots = followSnapshots - "$src|$token"
            followInbox = followInbox.filterNot { it.source == src && it.token == token }
            persist()
        } else {
            // A blank display name falls back to the token itself.
            val newFollows = current + (token to displayName.ifBlank { token })
            allFollows = allFollows + (src to newFollows)
            setFollows(newFollows)
            persist()
            scope.launch {
                val repo = repository ?: return@launch
                // A failed fetch leaves the follow in place with no snapshot. Nothing here retries
                // it.
                val snap = runCatching { fetchFollowSnapshot(repo, token) }.getOrNull()
                    ?: return@launch
                // The fetch can outlive a source switch. A snapshot is stored only if the source
                // that was followed is still active.
                if (activeContentSource == src) {
                    followSnapshots = followSnapshots + ("$src|$token" to snap)
                    persist()
                }
            }
        }
    }

    // ---------- "New …" category auto-follow ----------

    /**
     * Auto-follow the active source's categories that [isNewCategory] accepts.
     *
     * A per-source seeded set makes each category seeded only once, so a
     * manual unfollow is not undone on a later run.
     */
    fun seedNewCategoryFollows() {
        val src = activeContentSource ?: return
        val repo = repository ?: return
        scope.launch {
            val alreadySeeded = autoFollowSeeded[src].orEmpty()
            // A failed category fetch counts as no categories, so that kind seeds nothing this run
            // and stays unseeded for the next run.
            val vod = runCatching { repo.vodCategories() }.getOrDefault(emptyList())
            val ser = runCatching { repo.seriesCategories() }.getOrDefault(emptyList())
            if (activeContentSource != src) return@launch // source switched mid-flight
            val newVod = vod.filter { isNewCategory(it.name) && FollowTokens.vodCategory(it.id) !in alreadySeeded }
            val newSer = ser.filter { isNewCategory(it.name) && FollowTokens.seriesCategory(it.id) !in alreadySeeded }
            if (newVod.isEmpty() && newSer.isEmpty()) return@launch

            var newFollows = allFollows[src].orEmpty()
            var seeded = alreadySeeded
            val toSnapshot = mutableListOf<String>()
            fun adopt(token: String, name: String) {
                // An existing follow keeps its display name and gets no new baseline snapshot.
                if (token !in newFollows) {
                    newFollows = newFollows + (token to name)
                    toSnapshot += token
                }
                // The token is marked seeded even if the user already follows it, so a later
                // unfollow is never re-seeded.
                seeded = seeded + token
            }
            newVod.forEach { adopt(FollowTokens.vodCategory(it.id), it.name) }
            newSer.forEach { adopt(FollowTokens.seriesCategory(it.id), it.name) }
            allFollows = allFollows + (src to newFollows)
            autoFollowSeeded = autoFollowSeeded + (src to seeded)
            if (activeContentSource == src) setFollows(newFollows)
            persist()

            // Baseline snapshots for the newly followed tokens.
            for (token in toSnapshot) {
                // A failed fetch skips only this token. It stays followed and seeded without a
                // snapshot.
                val snap = runCatching { fetchFollowSnapshot(repo, token) }.getOrNull() ?: continue
                if (activeContentSource != src) return@launch // source switched mid-flight
                followSnapshots = followSnapshots + ("$src|$token" to snap)
            }
            persist()
        }
    }

}
