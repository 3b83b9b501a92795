/*
 * Syncs favorites with a remote service. syncGet pulls stored SyncData. mergeRemoteFavorites folds
 * remote favorites and removal tombstones into local state. favTombstones turns local removals
 * into tombstones, pruneFavChangedAt drops expired entries, and syncPut pushes data back. The
 * shared state is the changedAt map, which holds each id's last change time; merges compare remote
 * times against it. Requests are hand-built JSON with escaped strings. A network, parse or
 * ok=false failure yields an unreached pull or false.
 */
package com.example.iptv.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

const val SYNC_SLICE_VERSION = 2

/**
 * Ninety days in seconds, so any now passed to pruneFavChangedAt must also be in seconds.
 */
const val FAV_TOMBSTONE_TTL_SECONDS: Long = 90L * 86_400L

// Tombstone encoded as [id, removedAt]
fun favRemoval(id: Int, removedAt: Long): List<Long> = listOf(id.toLong(), removedAt)

/**
 * A missing first element reads as id 0.
 */
fun List<Long>.removalId(): Int = (getOrNull(0) ?: 0L).toInt()

/**
 * A missing second element reads as 0, and mergeRemoteFavorites skips any tombstone whose time is
 * not positive.
 */
fun List<Long>.removalAt(): Long = getOrNull(1) ?: 0L

suspend fun syncGet(
    deviceId: String,
    source: String,
    uploadCode: String,
    sourceCanon: String = "",
): SyncPull {
    // A blank deviceId or source returns unreached without sending a request.
    if (deviceId.isBlank() || source.isBlank()) return SyncPull(reached = false, data = null)
    // The trailing comma keeps the JSON valid, because deviceId always follows.
    val canonField = if (sourceCanon.isBlank()) "" else "\"sourceCanon\":\"${jsonEscape(sourceCanon)}\","
    val body = "{\"action\":\"syncGet\",\"appId\":\"YOUR_APP_ID\"," + canonField +
        "\"deviceId\":\"${jsonEscape(deviceId)}\"," +
        "\"source\":\"${jsonEscape(source)}\"," +
        "\"uploadCode\":\"${jsonEscape(uploadCode)}\"}"
    val raw = httpPostJson("https://api.sync-service.example/", body) ?: return SyncPull(reached = false, data = null)
    // A response that cannot be parsed is treated the same as no response at all.
    val r = runCatching { persistenceJson.decodeFromString<SyncGetResponse>(raw) }.getOrNull()
        ?: return SyncPull(reached = false, data = null)
    if (!r.ok) return SyncPull(reached = false, data = null)
    return SyncPull(reached = true, data = r.data, pendingShare = r.pendingShare)
}

/**
 * Every changedAt id that is not a current favorite becomes a tombstone, newest first. For
 * example, {5:200, 7:100} with no favorites gives [[5,200],[7,100]].
 */
fun favTombstones(changedAt: Map<Int, Long>, favorites: Set<Int>): List<List<Long>> =
    changedAt.entries
        .asSequence()
        .filter { it.key !in favorites }
        .sortedByDescending { it.value }
        .map { favRemoval(it.key, it.value) }
        .toList()

fun mergeRemoteFavorites(
    favorites: Set<Int>,
    changedAt: Map<Int, Long>,
    remoteFavorites: List<Int>,
    remoteUpdatedAt: Long,
    remoteRemovals: List<List<Long>>,
): FavSyncMerge {
    val nextFavs = favorites.toMutableSet()
    val nextAt = changedAt.toMutableMap()

    // A remote favorite is skipped when the local change time is at or after remoteUpdatedAt. For
    // example, a local removal at 150 beats a remote list from 120. Adding does not update nextAt.
    for (s in remoteFavorites) {
        if (nextFavs.contains(s)) continue
        val local = nextAt[s]
        if (local != null && remoteUpdatedAt <= local) continue
        nextFavs.add(s)
    }

    // A tombstone applies only if it is strictly newer than the local time. It then removes the id
    // and records the removal time.
    for (tombstone in remoteRemovals) {
        val removedAt = tombstone.removalAt()
        if (tombstone.size < 2 || removedAt <= 0) continue
        val s = tombstone.removalId()
        val local = nextAt[s]
        if (local != null && removedAt <= local) continue
        nextFavs.remove(s)
        nextAt[s] = removedAt
    }

    // Reports whether either the set or the map differs from its input.
    val changed = nextFavs != favorites || nextAt != changedAt
    return FavSyncMerge(nextFavs, nextAt, changed)
}

fun pruneFavChangedAt(
    changedAt: Map<Int, Long>,
    favorites: Set<Int>,
    now: Long,
): Map<Int, Long> {
    if (changedAt.isEmpty()) return changedAt
    val cutoff = now - FAV_TOMBSTONE_TTL_SECONDS
    // Favorites are kept whatever their age. For example, now=10,000,000 gives cutoff=2,224,000.
    val pruned = changedAt.filter { it.key in favorites || it.value >= cutoff }
    // When nothing is dropped, the original map instance is returned.
    return if (pruned.size == changedAt.size) changedAt else pruned
}

suspend fun syncPut(
    deviceId: String,
    source: String,
    data: SyncData,
    uploadCode: String,
    sourceCanon: String = "",
    ackPendingShare: String = "",
): Boolean {
    if (deviceId.isBlank() || source.isBlank()) return false
    // The serialized data is embedded raw as the value of the data field.
    val dataJson = persistenceJson.encodeToString(data)
    val canonField = if (sourceCanon.isBlank()) "" else "\"sourceCanon\":\"${jsonEscape(sourceCanon)}\","
    val ackField = if (ackPendingShare.isBlank()) "" else "\"ackPendingShare\":\"${jsonEscape(ackPendingShare)}\","
    val body = "{\"action\":\"syncPut\",\"appId\":\"YOUR_APP_ID\"," + canonField + ackField +
        "\"deviceId\":\"${jsonEscape(deviceId)}\"," +
        "\"source\":\"${jsonEscape(source)}\"," +
        "\"uploadCode\":\"${jsonEscape(uploadCode)}\"," +
        "\"data\":$dataJson}"
    val raw = httpPostJson("https://api.sync-service.example/", body) ?: return false
    val r = runCatching { persistenceJson.decodeFromString<SyncPutResponse>(raw) }.getOrNull()
    // No response, a parse failure or ok=false all return false.
    return r?.ok == true
}
