package com.example.iptv.data

import com.example.iptv.domain.Category
import com.example.iptv.domain.Channel
import com.example.iptv.domain.Episode
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.domain.Series
import com.example.iptv.domain.SeriesDetails

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Offline / caching decorator over the real [IptvRepository]:
 *
 *  - **Read methods** (everything that feeds a library list) are cached.  On a
 *    call we answer immediately from the cache if we have one (then kick a
 *    background revalidation so the cache stays fresh) and only go to the
 *    network when we have nothing at all and need to show *something*.
 *  - If the network is down and there is a cache, the cached catalogue is served.
 *  - If there's no cache and no network, [onOffline] is signalled so the UI can
 *    render a real "you're offline" state instead of a permanent spinner.
 *
 * The stream *play* URLs ([liveUrl] etc.) and the EPG are passed straight through
 * to the delegate and never cached.
 */
class CachingRepository(
    private val delegate: IptvRepository,
    private val cache: ListCache,
    private val now: () -> Long,
    private val onServed: (servedAtMillis: Long) -> Unit,
    private val onOffline: (Boolean) -> Unit,
    /** Fired (debounced) once the background revalidations have drained and the
     *  last of them refreshed the cache, so a *visible* screen re-reads the
     *  now-newer catalogue without the user having to re-enter it. */
    private val requestRefresh: () -> Unit,
) : IptvRepository {

    private val json = Json { ignoreUnknownKeys = true }
    /** Keys already fetched or revalidated since the last [invalidateAll] — one
     *  background refresh per key is enough. */
    private val revalidated = mutableSetOf<String>()
    /** Scoped to a SupervisorJob so a single failed revalidation doesn't cancel the rest. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Serialises the background revalidations so only one re-fetches a catalogue
     * at a time (one provider round-trip at a time).
     */
    private val revalidateLock = Mutex()
    private var refreshJob: Job? = null
    /** Background revalidations started but not yet finished.  The visibility
     *  refresh is only scheduled once this falls back to zero. */
    private var outstanding = 0
    private val outstandingLock = Mutex()

    /** A background revalidation has started — counts it as outstanding. */
    private suspend fun revalidationStarted(): Unit = outstandingLock.withLock { outstanding++ }

    /** A stale-while-revalidate load finished.  When it was the last one in flight
     *  and it actually refreshed (succeeded), schedule exactly one debounced
     *  visibility refresh, replacing any still pending. */
    private suspend fun revalidationFinished(succeeded: Boolean) {
        // The decrement and the zero test happen under one lock, so exactly one finisher sees the
        // count reach zero. With two in flight, the first finisher gets 1 and the second gets 0.
        val allDrained = outstandingLock.withLock { --outstanding == 0 }
        // A failed last revalidation schedules nothing, even if earlier ones succeeded, because
        // nothing newer is known to be cached.
        if (succeeded && allDrained) {
            // Cancelling first keeps at most one pending refresh, so a burst of drains yields one
            // requestRefresh call REFRESH_DEBOUNCE_MS after the latest.
            refreshJob?.cancel()
            refreshJob = scope.launch { delay(REFRESH_DEBOUNCE_MS); requestRefresh() }
        }
    }

    /** Cache-first decorator for list-shaped catalogues. */
    private suspend fun <T> cachedList(
        key: String,
        ser: KSerializer<List<T>>,
        fetch: suspend () -> List<T>,
    ): List<T> = cachedValue(key, ser, fetch = fetch)

    /**
     * Cache-first decorator for any serialisable payload.  A decodable cached copy
     * is returned at once, and the first time a key is served this way a background
     * revalidation re-fetches it and rewrites the cache.  Only without a usable
     * cached copy is the network awaited; when that fetch fails, offline is
     * signalled and the error re-raised.
     *
     * [reportsAppState] is false for the on-demand detail endpoints, which must
     * neither touch the updated-at timestamp nor raise the offline banner.
     */
    private suspend fun <T> cachedValue(
        key: String,
        ser: KSerializer<T>,
        reportsAppState: Boolean = true,
        fetch: suspend () -> T,
    ): T {
        val hit = withContext(Dispatchers.Default) {
            cache.get(key)?.let { entry ->
                val decoded = try { json.decodeFromString(ser, entry.json) } catch (e: Throwable) { null }
                decoded?.let { it to entry.at }
            }
        }

        if (hit != null) {
            val (cached, servedAt) = hit
            if (reportsAppState) { onServed(servedAt); onOffline(false) }
            // add returns false when the key is already present, so each key gets at most one
            // background refresh until invalidateAll clears the set.
            if (revalidated.add(key)) {
                scope.launch {
                    // The count rises before waiting on revalidateLock, so queued revalidations
                    // keep the total above zero and no refresh fires mid-queue.
                    revalidationStarted()
                    var ok = false
                    try {
                        // Holding the lock across fetch and put makes revalidations run one
                        // provider round-trip at a time, in the order they acquire the lock.
                        revalidateLock.withLock {
                            try {
                                val fresh = fetch()
                                withContext(Dispatchers.Default) { cache.put(key, json.encodeToString(ser, fresh), now()) }
                                if (reportsAppState) onOffline(false)
                                ok = true
                            } catch (e: Throwable) {
                                if (reportsAppState) onOffline(true)
                            }
                        }
                    } finally {
                        // The call sits in finally so the counter is decremented even on
                        // cancellation; otherwise outstanding would never reach zero again.
                        revalidationFinished(ok)
                    }
                }
            }
            // The cached copy is returned without waiting for the launched revalidation, which may
            // still be queued.
            return cached
        }

        // No cache to lean on → this must succeed or we surface offline.
        try {
            val fresh = fetch()
            withContext(Dispatchers.Default) { cache.put(key, json.encodeToString(ser, fresh), now()) }
            // Marking the key as fresh means the next cache hit for it does not trigger a
            // redundant background fetch.
            revalidated.add(key)
            // A fresh fetch reports now() as its served time, while a cache hit reports the
            // entry's stored timestamp.
            if (reportsAppState) { onServed(now()); onOffline(false) }
            return fresh
        } catch (e: CancellationException) {
            // A caller that went away is no sign of being offline.
            throw e
        } catch (e: Throwable) {
            // Offline is signalled only on this no-cache path or in a failed revalidation. The
            // exception propagates so the caller can show an error state.
            if (reportsAppState) onOffline(true)
            throw e
        }
    }

    override suspend fun liveCategories() = cachedList("cat:live", ListSerializer(Category.serializer())) { delegate.liveCategories() }
    override suspend fun vodCategories()  = cachedList("cat:vod",  ListSerializer(Category.serializer())) { delegate.vodCategories() }
    override suspend fun seriesCategories() = cachedList("cat:series", ListSerializer(Category.serializer())) { delegate.seriesCategories() }

    /**
     * A null category maps to the key suffix "all", so it shares the cache entry of every call
     * made with null.
     */
    override suspend fun liveStreams(categoryId: String?) =
        cachedList("live:${categoryId ?: "all"}", ListSerializer(Channel.serializer())) { delegate.liveStreams(categoryId) }

    override suspend fun movies(categoryId: String?) =
        cachedList("movies:${categoryId ?: "all"}", ListSerializer(Movie.serializer())) { delegate.movies(categoryId) }

    override suspend fun series(categoryId: String?) =
        cachedList("series:${categoryId ?: "all"}", ListSerializer(Series.serializer())) { delegate.series(categoryId) }

    // On-demand detail: cached too (offline browsing) but NOT part of the library
    // updated-at / offline-banner state.
    override suspend fun seriesDetails(id: Int) = cachedValue("sdetail:$id", SeriesDetails.serializer(), reportsAppState = false) { delegate.seriesDetails(id) }
    /**
     * The key uses streamId alone, matching the key read by movieBackdrop, so a cached detail
     * serves both calls.
     */
    override suspend fun movieDetails(movie: Movie) = cachedValue("mdetail:${movie.streamId}", MovieDetails.serializer(), reportsAppState = false) { delegate.movieDetails(movie) }

    // Taken from the cached movie detail when it has a non-blank backdrop,
    // otherwise asked of the delegate.
    override suspend fun movieBackdrop(movie: Movie): String? {
        val key = "mdetail:${movie.streamId}"
        // A miss, an undecodable entry, or a blank or absent first backdrop all fall through to
        // the delegate. Nothing is cached or revalidated here.
        withContext(Dispatchers.Default) { cache.get(key) }?.let { hit ->
            runCatching { json.decodeFromString(MovieDetails.serializer(), hit.json) }
                .getOrNull()?.backdropPaths?.firstOrNull()?.takeIf { p -> p.isNotBlank() }?.let { return it }
        }
        return delegate.movieBackdrop(movie)
    }

    // Taken from the cached series detail when it has a non-blank backdrop,
    // otherwise asked of the delegate.
    override suspend fun seriesBackdrop(seriesId: Int): String? {
        val key = "sdetail:$seriesId"
        withContext(Dispatchers.Default) { cache.get(key) }?.let { hit ->
            runCatching { json.decodeFromString(SeriesDetails.serializer(), hit.json) }
                .getOrNull()?.series?.backdropPaths?.firstOrNull()?.takeIf { p -> p.isNotBlank() }?.let { return it }
        }
        return delegate.seriesBackdrop(seriesId)
    }

    override suspend fun shortEpg(streamId: Int, limit: Int) = delegate.shortEpg(streamId, limit)
    override suspend fun fullEpg(streamId: Int) = delegate.fullEpg(streamId)

    // Playback locations — never cached.
    override fun liveUrl(channel: Channel) = delegate.liveUrl(channel)
    override fun recordUrl(channel: Channel) = delegate.recordUrl(channel)
    override fun movieUrl(movie: Movie) = delegate.movieUrl(movie)
    override fun episodeUrl(episode: Episode) = delegate.episodeUrl(episode)
    override fun timeshiftUrl(channel: Channel, startUnixSec: Long, durationMin: Int) =
        delegate.timeshiftUrl(channel, startUnixSec, durationMin)

    /**
     * Only the revalidation set is cleared; cached entries stay, so later reads still hit and each
     * key revalidates once more.
     */
    override fun invalidateAll() { revalidated.clear(); delegate.invalidateAll() }

    private companion object {
        /** The visibility refresh fires this long after the last in-flight
         *  background revalidation finishes. */
        const val REFRESH_DEBOUNCE_MS = 1200L
    }
}
