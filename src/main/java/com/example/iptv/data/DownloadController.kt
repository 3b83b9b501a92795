package com.example.iptv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadController(
    private val scope: CoroutineScope,
) {
    /** Completion hook. */
    var onComplete: ((String, String, String) -> Unit)? = null

    var items by mutableStateOf<Map<String, DownloadProgress>>(emptyMap())
        private set

    internal val jobs = mutableMapOf<String, Job>()

    // Destination picked for each url, reused by every retry.
    private val targets = mutableMapOf<String, String>()

    internal val rates = mutableMapOf<String, RateTracker>()

    // Below this much free space (when known) a download is refused.
    private val minFreeBytes = 1_000_000_000L

    var queueDownloads: Boolean = true
        set(value) {
            // Setting the same value again does nothing, so an unchanged toggle never triggers a
            // pump.
            if (field == value) return
            field = value
            // Turning the queue off lets everything already lined up start.
            if (!value) pump()
        }

    fun progress(url: String): DownloadProgress = items[url] ?: DownloadProgress()

    /** Status of every transfer, newest first (insertion order reversed). */
    fun ordered(): List<Pair<String, DownloadProgress>> =
        items.entries.reversed().map { (url, p) -> url to p }

    val activeCount: Int get() = items.values.count { it.status == DownloadStatus.Running }
    val queuedCount: Int get() = items.values.count { it.status == DownloadStatus.Queued }
    val hasAny: Boolean get() = items.isNotEmpty()

    /** Tells whether a url is already saved; such urls are not downloaded again. */
    var isSaved: ((String) -> Boolean)? = null

    /**
     * Start or queue a download. Returns [DownloadStart.Blocked] when downloads are unavailable or
     * too little space is free, [DownloadStart.InProgress] when the same stream is already underway,
     * [DownloadStart.AlreadyDownloaded] when the url is already saved, otherwise
     * [DownloadStart.Queued] when held behind another transfer or [DownloadStart.Started] when running.
     */
    fun start(url: String, fileName: String): DownloadStart {
        if (!downloadsAvailable) return DownloadStart.Blocked
        if (isInFlight(url)) return DownloadStart.InProgress
        if (isSaved?.invoke(url) == true) return DownloadStart.AlreadyDownloaded
        // Don't start (or sit Queued for) a transfer that can't finish: too little space left
        // to even begin.
        val freeBytes = deviceFreeBytes(null)
        // A result of 0 counts as unknown and does not block; only a known amount from 1 byte up
        // to just under 1 GB refuses the download.
        if (freeBytes in 1L until minFreeBytes) return DownloadStart.Blocked
        // Pick a destination once and reuse it for every retry of this url.
        targets.getOrPut(url) { resolveDownloadTarget(url, fileName, null) }
        return enqueue(url, fileName, recording = false)
    }

    /**
     * Start recording [url] right away, bypassing the queue. No-op when downloads are unavailable
     * or the url is already running.
     */
    fun startRecording(url: String, fileName: String) {
        if (!downloadsAvailable) return
        if (items[url]?.status == DownloadStatus.Running) return
        val target = targets.getOrPut(url) { resolveDownloadTarget(url, fileName, null) }
        run(url, fileName, target, recording = true)
    }

    /**
     * Restart a transfer that is neither running nor queued.
     *
     * @return null when the url was never started here, [DownloadStart.Blocked] when downloads are
     * unavailable, [DownloadStart.InProgress] when it is already underway,
     * [DownloadStart.AlreadyDownloaded] when it is already saved, otherwise [DownloadStart.Started]
     * when it is running now or [DownloadStart.Queued] when it waits its turn.
     */
    fun resume(url: String): DownloadStart? {
        // No remembered target -> never started here.
        if (targets[url] == null) return null
        if (!downloadsAvailable) return DownloadStart.Blocked
        val cur = items[url]
        // Only this exact url is checked here; other urls of the same stream are checked after the
        // recording branch.
        if (cur?.status == DownloadStatus.Running || cur?.status == DownloadStatus.Queued) {
            return DownloadStart.InProgress
        } // already underway
        val fileName = cur?.fileName ?: "download"
        // A recording skips the in-flight, saved and queue checks and restarts at once into its
        // earlier file.
        if (cur?.recording == true) {
            // Resume a stopped recording into its earlier target file.
            run(url, fileName, targets.getValue(url), recording = true)
            return DownloadStart.Started
        }
        // A transfer for the same stream may already be underway under another url.
        if (isInFlight(url)) return DownloadStart.InProgress
        if (isSaved?.invoke(url) == true) return DownloadStart.AlreadyDownloaded
        targets.getOrPut(url) { resolveDownloadTarget(url, fileName, null) }
        return enqueue(url, fileName, recording = false)
    }

    /**
     * Whether [url], or another url of the same stream (matched by [downloadStreamKey]), is
     * running or queued.
     */
    private fun isInFlight(url: String): Boolean {
        val key = downloadStreamKey(url)
        // An empty stream key matches nothing, so such urls only collide with themselves.
        return items.any { (u, p) ->
            (p.status == DownloadStatus.Running || p.status == DownloadStatus.Queued) &&
                (u == url || (key.isNotEmpty() && downloadStreamKey(u) == key))
        }
    }

    /**
     * Drop the settled rows whose [downloadId] is [id], together with their targets and rates.
     * A file on disk is never touched here. Rows that are running, queued or still have a job stay.
     */
    fun forget(id: String) {
        // A row whose job is still in jobs is kept even once it is settled, so its target stays
        // for that job to finish with.
        val drop = items.filter { (url, p) ->
            downloadId(url) == id && p.status != DownloadStatus.Running &&
                p.status != DownloadStatus.Queued && url !in jobs
        }.keys
        if (drop.isEmpty()) return
        items = items - drop
        targets.keys.removeAll(drop)
        rates.keys.removeAll(drop)
        notifyPlatform()
    }

    /**
     * Mark [url] Queued and let [pump] start it once a slot is free.
     * @return [DownloadStart.Queued] when something else is ahead (queue mode only),
     *   [DownloadStart.Started] otherwise.
     */
    private fun enqueue(url: String, fileName: String, recording: Boolean): DownloadStart {
        // Decided before this row is marked Queued, so the url itself never counts as being ahead
        // of itself.
        val delayed = queueDownloads && (activeCount > 0 || queuedCount > 0)
        update(url) {
            it.copy(status = DownloadStatus.Queued, fileName = fileName, error = null, recording = recording)
        }
        pump()
        return if (delayed) DownloadStart.Queued else DownloadStart.Started
    }

    // While set, [pump] starts nothing.
    private var pumpSuppressed = false

    /**
     * Start queued transfers while the [queueDownloads]-dependent cap allows. Serialized so a
     * completing transfer's pump can't race a fresh enqueue into claiming the same slot twice.
     */
    internal fun pump() {
        scope.launch {
            pumpLock.withLock {
                if (pumpSuppressed) return@withLock
                // With queueing on, at most one transfer runs: the loop stops once anything is
                // Running. With queueing off it drains every Queued row, since run() flips each to
                // Running before the next pass.
                while (!queueDownloads || activeCount <= 0) {
                    // Oldest queued entry (ordered() is newest first).
                    val (url, p) = items.entries.firstOrNull { it.value.status == DownloadStatus.Queued }
                        ?: break
                    val target = targets[url]
                    if (target == null) {
                        // No resolved target -- dequeue it.
                        items = items - url
                        continue
                    }
                    run(url, p.fileName ?: "download", target, p.recording)
                }
            }
        }
    }

    private val pumpLock = Mutex()

    /** Start one transfer now, without checking the queue. */
    private fun run(url: String, fileName: String, target: String, recording: Boolean) {
        // Replaced for every attempt so speed and ETA start from zero and never carry over counts
        // from an earlier attempt.
        rates[url] = RateTracker() // fresh speed/ETA estimate: an attempt never inherits the last one's counts
        update(url) {
            it.copy(
                status = DownloadStatus.Running,
                fileName = fileName,
                error = null,
                recording = recording,
                speedBytesPerSec = 0L,
                etaSeconds = -1L,
            )
        }

        val job = scope.launch {
            runJob(url, target, recording, fileName)
        }
        // Stored after launch; cancel() and dismiss() reach the job only through this map.
        jobs[url] = job
    }

    // -- Controls --------------------------------------------------------------------------------

    /** Cancel a transfer: stop its running job, or take it out of the queue. */
    fun cancel(url: String) {
        val job = jobs[url]
        // A running job is only cancelled here; its row keeps its status until the job itself
        // records the outcome.
        if (job != null) {
            job.cancel()
            return
        }
        // Queued (not yet running): cancel flips straight to Cancelled and frees the slot for the
        // next queued transfer.
        if (items[url]?.status == DownloadStatus.Queued) {
            // Only a Queued row changes here; rows that are already settled are left as they are.
            update(url) { it.copy(status = DownloadStatus.Cancelled) }
            pump()
        }
    }

    /** Dismiss a row, deleting its file only when it was not finished. */
    fun dismiss(url: String) {
        jobs.remove(url)?.cancel()
        rates.remove(url)
        val p = items[url]
        // Done or a stopped recording keeps its bytes; anything else has its file deleted.
        val saved = p?.status == DownloadStatus.Done ||
            (p?.recording == true && p.status == DownloadStatus.Cancelled)
        val target = targets.remove(url)
        if (!saved && target != null) deleteDownloadFile(target)
        items = items - url
        notifyPlatform()
        pump() // a finished (or removed) slot may let a queued transfer start
    }

    /** Clear all non-active rows (Done/Failed/Cancelled). Running and queued transfers are preserved. */
    fun clearFinished() {
        val keep = items.filterValues { it.status == DownloadStatus.Running || it.status == DownloadStatus.Queued }
        // Forget (don't delete) the targets of cleared rows; rows that still have a job keep theirs.
        targets.keys.retainAll(keep.keys + jobs.keys)
        items = keep
        notifyPlatform()
    }

    internal fun update(url: String, transform: (DownloadProgress) -> DownloadProgress) {
        val current = items
        // A url with no row starts from a default DownloadProgress, so the first update also
        // inserts the row.
        items = current + (url to transform(current[url] ?: DownloadProgress()))
        notifyPlatform()
    }

    /**
     * Push the current counts, label, progress, byte totals and combined ETA to the platform
     * notification layer ([onDownloadsChanged]).
     */
    private fun notifyPlatform() {
        val running = items.values.filter { it.status == DownloadStatus.Running }
        val queued = items.values.count { it.status == DownloadStatus.Queued }
        val done = items.values.count { it.status == DownloadStatus.Done }
        val first = running.firstOrNull()
        val name = when {
            // Several running transfers are shown as a count; otherwise a recording, then a single
            // transfer with its queued count, then only the queued count take precedence.
            running.size > 1 -> "${running.size} downloads"
            first?.recording == true -> "Recording: ${first.fileName.orEmpty()}"
            first != null && queued > 0 -> "${first.fileName ?: "Downloading"} (+$queued waiting)"
            first != null -> first.fileName ?: "Downloading"
            queued > 0 -> "$queued waiting"
            else -> ""
        }
        // A recording reports no fraction; total bytes are only known when every running
        // transfer has a total.
        val fraction = if (first?.recording == true) 0f else first?.fraction ?: 0f
        val doneBytes = running.sumOf { it.downloadedBytes }
        val totalBytes = if (running.isNotEmpty() && running.all { it.totalBytes > 0 }) {
            running.sumOf { it.totalBytes }
        } else {
            -1L
        }
        onDownloadsChanged(
            running.size,
            queued,
            done,
            name,
            fraction,
            doneBytes,
            totalBytes,
            combinedEtaSeconds,
        )
    }

    /**
     * The combined remaining seconds across all running non-recording downloads. Only known when
     * every such transfer has a total: otherwise (or with none running) -1.
     */
    val combinedEtaSeconds: Long
        get() {
            val running = items.values.filter { it.status == DownloadStatus.Running && !it.recording }
            // One transfer with an unknown total (0 or less) makes the whole sum unknown, because
            // remaining bytes can't be added up without it.
            if (running.isEmpty() || running.any { it.totalBytes <= 0 }) return -1L
            // Clamped so a transfer reporting more bytes than its total adds 0 instead of lowering
            // the sum; e.g. totals 100 and 50 with 120 and 20 done leave 0 + 30 = 30 bytes.
            val remaining = running.sumOf { (it.totalBytes - it.downloadedBytes).coerceAtLeast(0L) }
            val bytesPerSec = running.sumOf { it.speedBytesPerSec }
            return downloadEtaSeconds(remaining, bytesPerSec)
        }

    /**
     * Stop every transfer: queued rows become Cancelled and each running job is cancelled.
     */
    fun pauseAll() {
        // Pumps launched while the flag is set start nothing.
        pumpSuppressed = true
        // Queued rows are cancelled before running jobs, so a job ending during this loop finds
        // nothing Queued to pump. The flag is reset in finally even if a cancel throws.
        try {
            items.filterValues { it.status == DownloadStatus.Queued }.keys.forEach { url ->
                update(url) { it.copy(status = DownloadStatus.Cancelled) }
            }
            // Copied first because a cancelled job may remove itself from jobs while the loop is
            // still walking it.
            jobs.values.toList().forEach { it.cancel() }
        } finally {
            pumpSuppressed = false
        }
    }
}
