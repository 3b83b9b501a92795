package com.example.iptv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persistent map: key → pre-serialized JSON string + wall-clock timestamp.
 *
 * THREAD SAFETY:
 * Reads and writes of [map] in [get], [put] and the background save go through [lock] (a Mutex).
 * Mutating a shared LinkedHashMap from two threads at once corrupts its internal state.
 *
 * Serialization is done OUTSIDE the lock (only the snapshot copy needs it) so a listing is not
 * encoded while the whole cache is frozen.
 *
 * Persistence: writes are debounced; [flush] waits for a pending save to finish.
 */
class ListCache(
    private val store: CacheStore,
    private val maxEntries: Int = 64,
) {
    @Serializable
    data class Entry(val json: String, val at: Long)

    private val codec = Json {
        ignoreUnknownKeys = true
    }
    private val mapSer = MapSerializer(String.serializer(), Entry.serializer())

    // insertion-ordered; reads move an entry to the end, so eviction drops the least recently used
    private var map = LinkedHashMap<String, Entry>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    private var pending: Job? = null
    @Volatile private var generation = 0
    private var loaded = false

    // ---- must be called while holding [lock] ----

    private fun ensureLoaded() {
        if (loaded) return
        // Set before reading, so a missing or undecodable file is not retried and the cache just
        // starts empty.
        loaded = true
        runCatching { store.read() }.getOrNull()?.let { s ->
            runCatching { codec.decodeFromString(mapSer, s) }.getOrNull()
                ?.forEach { (k, v) -> map[k] = v }
        }
    }

    suspend fun get(key: String): Entry? = lock.withLock {
        ensureLoaded()
        val e = map[key]
        if (e != null) {
            // bump to most-recently-used
            map.remove(key)
            map[key] = e
        }
        e
    }

    suspend fun put(key: String, json: String, at: Long) {
        // Captured before waiting for the lock, so a clear() that runs while this call waits makes
        // the write get dropped.
        val gen = generation
        lock.withLock {
            // If clear() ran since this call started, discard the write.
            if (gen != generation) return
            ensureLoaded()
            // Removing first moves an existing key to the end; re-putting alone would keep its old
            // position.
            map.remove(key)
            map[key] = Entry(json, at)
            // Evicts from the front, the least recently used. With 64 entries, adding a new key
            // drops the first one.
            while (map.size > maxEntries) {
                val eldest = map.keys.firstOrNull() ?: break
                map.remove(eldest)
            }
            schedulePersist()
        }
    }

    /**
     * True if the cache holds entries. Before the file has been loaded, asks the store instead,
     * so it still answers after a cold start.
     */
    fun hasData(): Boolean = if (loaded) map.isNotEmpty() else store.hasContent()

    /**
     * Drop everything (memory + file). A pending save is cancelled or waited for first, and the
     * map is swapped under [lock], so neither a put in progress nor a snapshot taken before the
     * clear brings old entries back.
     */
    fun clear(): Unit = runBlocking {
        pending?.cancelAndJoin()
        lock.withLock {
            generation++
            loaded = true
            map = LinkedHashMap()
            runCatching { store.clear() }
        }
    }

    /** Debounced background save. Must be called while holding [lock]; takes the snapshot under it. */
    private fun schedulePersist() {
        val p = pending
        // Only one save job at a time. Puts made during its 3,000 ms delay are included in its
        // snapshot.
        if (p != null && p.isActive) return
        pending = scope.launch {
            delay(PERSIST_DELAY_MS)
            // Only the copy is made under the lock. Encoding and writing happen outside it.
            val snapshot = lock.withLock { LinkedHashMap(map) }
            runCatching { store.write(codec.encodeToString(mapSer, snapshot)) }
        }
    }

    /** Suspends until any pending save has finished. */
    suspend fun flush() {
        pending?.takeIf { it.isActive }?.join()
    }

    private companion object {
        const val PERSIST_DELAY_MS = 3_000L
    }
}
