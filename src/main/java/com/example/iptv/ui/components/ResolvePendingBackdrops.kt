package com.example.iptv.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.iptv.data.IptvRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit

/**
 * Resolves a batch of pending items to backdrops in parallel, bounded by the
 * shared [artworkPermits].
 *
 * Results are written straight into [resolved] as each lookup completes (not
 * once the whole batch finishes); a missing backdrop is stored as an empty
 * string. Failures are isolated with [runCatching], so one failing item never
 * cancels the rest of the batch.
 */
internal suspend fun <T, K> resolveBackdrops(
    batch: List<T>,
    repo: IptvRepository,
    keyOf: (T) -> K,
    resolve: suspend (IptvRepository, T) -> String?,
    resolved: SnapshotStateMap<K, String>,
) = coroutineScope {
    // One child coroutine per item; awaitAll keeps the call suspended until every lookup has
    // finished or failed.
    batch.map { item ->
        async {
            // The permit is held only for the lookup and write, so the batch never exceeds the
            // shared limit on concurrent artwork requests.
            artworkPermits.withPermit {
                // On failure nothing is written, leaving the key absent rather than empty.
                runCatching { resolve(repo, item) }.onSuccess { resolved[keyOf(item)] = it ?: "" }
            }
        }
    }.awaitAll()
}
