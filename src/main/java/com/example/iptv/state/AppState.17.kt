package com.example.iptv.state

import androidx.compose.runtime.snapshots.Snapshot
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.DownloadedItem
import com.example.iptv.data.deleteDownloadFile
import com.example.iptv.data.downloadFileExists
import com.example.iptv.data.downloadId
import com.example.iptv.data.downloadPathForId
import com.example.iptv.data.downloadStreamKey
import com.example.iptv.data.matchingDownloads
import com.example.iptv.data.syncPut
import com.example.iptv.theme.AppTheme
import com.example.iptv.theme.AppThemes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState {
    private lateinit var scope: CoroutineScope
    internal var activeContentSource: String? = null
    private var activeSourceCanon: String? = null
    private lateinit var deviceId: String
    lateinit var uploadCode: String
        private set
    private var pendingAutoSave: PendingAutoSave? = null
    private var syncPushJob: Job? = null

    // Debounced push of the local sync data for the active source.
    private fun scheduleSyncPush() {
        if (demoMode) return
        if (accountSyncConsent != true) return
        val source = activeContentSource ?: return
        val dev = deviceId
        if (dev.isBlank()) return
        val canon = activeSourceCanon ?: ""
        syncPushJob?.cancel()
        syncPushJob =
            scope.launch {
                // Each new call cancels the pending job, so a burst of changes within 4 seconds
                // produces one push.
                delay(4_000L)
                // Consent and the active source are checked again after the delay, since either
                // can change while waiting; a push never goes out for a source that is no longer
                // active.
                if (accountSyncConsent != true) return@launch
                if (activeContentSource == source) {
                    syncPut(dev, source, localSyncData(), uploadCode, canon)
                }
            }
    }

    fun allowAccountSync() {
        if (demoMode) return
        accountSyncPromptRequested = false
        accountSyncPromptSnoozed = false
        accountSyncConsent = true
        persist()
        // A playlist save held back until consent is replayed once; clearing the field first keeps
        // it from running twice.
        pendingAutoSave?.let {
            pendingAutoSave = null
            autoSaveXtreamPlaylist(
                it.host,
                it.port,
                it.useHttps,
                it.username,
                it.password,
                it.name,
            )
        }
        // Pull for the current source right after consent so local data reflects the account
        // before any push.
        activeContentSource?.let { pullSyncForSource(it) }
    }

    fun declineAccountSync() {
        if (demoMode) return
        accountSyncPromptRequested = false
        accountSyncConsent = false
        persist()
        // Declining also stops a push already scheduled.
        syncPushJob?.cancel()
    }

    // "Later" on the prompt: consent stays unanswered.
    fun snoozeAccountSyncPrompt() {
        // Consent is left as it was, unlike declineAccountSync, so the prompt can be shown again
        // later.
        accountSyncPromptSnoozed = true
        accountSyncPromptRequested = false
    }

    fun requestAccountSyncPrompt() {
        accountSyncPromptRequested = true
    }

    val accountSyncPromptDue: Boolean
        get() =
            accountSyncPromptWanted(
                accountSyncConsent,
                accountSyncPromptSnoozed,
                accountSyncPromptRequested,
                repository != null,
                demoMode,
                kidsMode && !kidsUnlocked,
                screen,
            )

    fun setTheme(theme: AppTheme) {
        AppThemes.select(theme)
        persist()
    }

    fun isDownloaded(url: String): Boolean = matchingDownloads(offlineDownloads, url).isNotEmpty()

    fun verifyDownloaded(url: String): Boolean = verifiedDownloadFor(url) != null

    fun offlineCopyUrlFor(url: String, isLive: Boolean): String? {
        // Live streams, blank urls and urls that already point at a local copy have no offline
        // copy.
        if (isLive || url.isBlank() || url.startsWith("streameowdl://")) return null
        val item = matchingDownloads(offlineDownloads, url).firstOrNull() ?: return null
        return "streameowdl://${item.id}"
    }

    suspend fun verifiedOfflineCopyUrl(url: String): String? {
        if (url.isBlank() || url.startsWith("streameowdl://")) return null
        val matches = matchingDownloads(offlineDownloads, url)
        if (matches.isEmpty()) return null
        // File checks run off the caller's thread.
        val gone =
            withContext(Dispatchers.Default) {
                missingAmong(matches)
            }
        return settleVerified(url, matches, gone)?.let { "streameowdl://${it.id}" }
    }

    private fun verifiedDownloadFor(url: String): DownloadedItem? {
        val matches = matchingDownloads(offlineDownloads, url)
        if (matches.isEmpty()) return null
        return settleVerified(url, matches, missingAmong(matches))
    }

    private fun missingAmong(matches: List<DownloadedItem>): Set<String> =
        matches.filterNot { fileIsComplete(it) }.mapTo(HashSet()) { it.id }

    private fun settleVerified(
        url: String,
        matches: List<DownloadedItem>,
        gone: Set<String>,
    ): DownloadedItem? {
        val found = matches.firstOrNull { it.id !in gone }
        val key = downloadStreamKey(url)
        // A stream key is filled in only when the stored item lacks one and the url yields a
        // non-empty key; an existing key is never replaced.
        val learned = found?.takeIf { it.streamKey.isEmpty() && key.isNotEmpty() }?.copy(streamKey = key)
        // Nothing to prune and no key to record, so the list and stored state stay untouched.
        if (gone.isEmpty() && learned == null) return found
        updateOfflineDownloads { list ->
            list.filterNot { it.id in gone }
                .map { if (learned != null && it.id == learned.id) learned else it }
        }
        // Dropped ids are also cleared from downloads, keeping its records in step with the pruned
        // list.
        gone.forEach(downloads::forget)
        persist()
        // The copy with the learned key is returned so callers see the same value that was written
        // to the list.
        return learned ?: found
    }

    fun learnStreamKeys(urls: Sequence<String>) {
        // Skips the snapshot loop entirely when every item already has a stream key.
        if (offlineDownloads.none { it.streamKey.isEmpty() }) return
        var changed = false
        updateOfflineDownloads { list ->
            list.map { item ->
                if (item.streamKey.isNotEmpty()) return@map item
                // Only the first url whose downloadId matches the item is used.
                val key = urls.firstOrNull { url -> downloadId(url) == item.id }?.let(::downloadStreamKey)
                if (key.isNullOrEmpty()) return@map item
                // Set inside the transform, so after a retried pass it reflects the pass that was
                // applied.
                changed = true
                item.copy(streamKey = key)
            }
        }
        if (changed) persist()
    }

    private fun updateOfflineDownloads(transform: (List<DownloadedItem>) -> List<DownloadedItem>) {
        // Retry until the snapshot applies without a conflict, so a concurrent
        // write is never overwritten by a stale list.
        do {
            // Each pass starts from a fresh mutable snapshot, so the transform reads the latest
            // offlineDownloads; a failed apply discards that pass and the loop runs transform
            // again, so it may execute more than once.
            val snapshot = Snapshot.takeMutableSnapshot()
            val applied =
                try {
                    snapshot.enter { offlineDownloads = transform(offlineDownloads) }
                    snapshot.apply().succeeded
                } finally {
                    // Disposed whether or not apply succeeded, so a retry never leaves an open
                    // snapshot behind.
                    snapshot.dispose()
                }
        } while (!applied)
    }

    // Items added before the cutoff are only checked for existence, not size.
    private fun fileIsComplete(item: DownloadedItem): Boolean =
        downloadFileExists(
            downloadPathForId(item.id),
            if (item.addedAt >= 1786492800L) item.sizeBytes else 0L,
        )

    private fun registerDownload(
        url: String,
        path: String,
        fileName: String,
    ) {
        val id = downloadId(url)
        val item =
            DownloadedItem(
                id = id,
                title = fileName.substringBeforeLast('.').ifBlank { fileName },
                path = path,
                sizeBytes = downloads.progress(url).totalBytes.coerceAtLeast(0L),
                addedAt = currentUnixSeconds(),
                streamKey = downloadStreamKey(url),
            )
        // The new item goes first and replaces any earlier entry with the same id, so a url
        // appears at most once.
        updateOfflineDownloads { listOf(item) + it.filterNot { d -> d.id == id } }
        persist()
    }

    // A missing download is dropped from the list instead of being played.
    fun playDownload(item: DownloadedItem): Boolean =
        if (fileIsComplete(item)) {
            openDownload(item)
            true
        } else {
            updateOfflineDownloads { list -> list.filterNot { it.id == item.id } }
            downloads.forget(item.id)
            persist()
            false
        }

    private fun openDownload(item: DownloadedItem) {
        screen =
            Screen.Player(
                "streameowdl://${item.id}",
                item.title,
                "Downloaded",
                screen,
                posterUrl = item.posterUrl,
            )
    }

    fun playDownloadFor(url: String): Boolean {
        val item = verifiedDownloadFor(url) ?: return false
        openDownload(item)
        return true
    }

    fun deleteDownload(item: DownloadedItem) {
        // The file is removed before the list entry, and the entry is removed whatever the file
        // deletion did.
        deleteDownloadFile(downloadPathForId(item.id))
        updateOfflineDownloads { list -> list.filterNot { it.id == item.id } }
        downloads.forget(item.id)
        persist()
    }
}
