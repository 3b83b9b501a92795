package com.example.iptv.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

// Desktop (JVM) downloads: encrypted files under ~/.galraren/dl, with a `.k`
// key sidecar and a `.p` resume-state sidecar next to each one.
val downloadsSupported: Boolean = true

private val resumeJson = Json { ignoreUnknownKeys = true }

// Near-complete threshold: ≥ this fraction received ⇒ genuine end; below ⇒
// mid-body truncation — the sidecars stay so a retry resumes under the same
// content key.
private const val NEAR_COMPLETE = 0.98

// Flush the ciphertext to disk, fsync it and advance the resume watermark
// every this many bytes, so a crash resumes close to where it stopped.
private const val SYNC_BYTES = 8L * 1024 * 1024

// Backoff between retries of a transient failure.
private val RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 15_000L) // 2 / 5 / 15 s, max 3 tries

// HTTP statuses that won't change on retry.
private val PERMANENT_HTTP_FAILURES: Set<Int> = setOf(
    400, // bad request
    401, // unauthorized
    404, // not found (stale link)
    405, // method not allowed
    410, // gone (stale link)
    416, // range not satisfiable
    451, // unavailable for legal reasons
)

private fun downloadDir(): File {
    val home = System.getProperty("user.home") ?: "."
    val dir = File(File(home, ".galraren"), "dl")
    dir.mkdirs()
    return dir
}

// Whether a failure is transient. Permanent HTTP statuses (see
// PERMANENT_HTTP_FAILURES) and malformed URLs are not retried; any other
// IOException is treated as a network blip, anything else as a local error.
private fun isRetryable(t: Throwable): Boolean = when (t) {
    is DownloadHttpException -> t.code !in PERMANENT_HTTP_FAILURES
    is MalformedURLException -> false
    else -> t is IOException
}

private suspend fun resumeStateOf(targetPath: String): DesktopResumeState? = withContext(Dispatchers.IO) {
    runCatching {
        resumeJson.decodeFromString(DesktopResumeState.serializer(), File("$targetPath.p").readText())
    }.getOrNull()
}

private fun openConn(url: String, range: String?): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 60_000; instanceFollowRedirects = true
        setRequestProperty("User-Agent", "Galraren/1.0 (libvlc)")
        // Skip compression and ask for keep-alive.
        setRequestProperty("Accept-Encoding", "identity")
        setRequestProperty("Connection", "keep-alive")
        if (range != null) setRequestProperty("Range", range)
    }

// Writes the state via a temp file and a rename; if the rename fails (the
// target may already exist), the old state is deleted and the rename retried.
private fun writeResume(stateFile: File, state: DesktopResumeState) {
    val tmp = File(stateFile.path + ".tmp")
    tmp.writeText(resumeJson.encodeToString(DesktopResumeState.serializer(), state))
    if (!tmp.renameTo(stateFile)) {
        // Deleting first lets the second rename succeed where renameTo refuses to replace an
        // existing file.
        stateFile.delete()
        tmp.renameTo(stateFile)
    }
}

// Retries transient failures with backoff, resuming from the bytes already
// persisted on each attempt.
suspend fun downloadToDevice(
    url: String,
    targetPath: String,
    onProgress: (Long, Long) -> Unit,
): String = downloadWithRetries(url, targetPath, RETRY_DELAYS_MS, onProgress)

// Same as downloadToDevice with an explicit retry schedule. Only TRANSIENT
// failures are retried — see isRetryable. On give-up the original failure is
// rethrown.
suspend fun downloadWithRetries(
    url: String,
    targetPath: String,
    retryDelaysMs: LongArray,
    onProgress: (Long, Long) -> Unit,
): String {
    var missedWindows = 0
    while (true) {
        // Bytes banked going into this attempt — used to tell a window that
        // made forward progress from a dead one.
        val before = resumeStateOf(targetPath)
        val bankedBefore = before?.done ?: 0L
        try {
            return downloadOnce(url, targetPath, onProgress)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t      // never retry a cancel
            if (!isRetryable(t)) throw t                 // permanent (404/410/bad-url) or local bug
            val mid = resumeStateOf(targetPath)
            // Progress is measured by growth of the persisted `done`, not by
            // the file size.
            val grewThisWindow = (mid?.done ?: 0L) > bankedBefore
            // Without a known total the partial file can't be resumed safely.
            if (mid != null && mid.total <= 0L) throw t
            // A window that advanced `done` resets the budget; one that made
            // no progress consumes a retry.
            missedWindows = if (grewThisWindow) 1 else missedWindows + 1
            // With three delays, the fourth window in a row without progress rethrows; a window
            // that grew sets the count to 1, so it always waits the shortest delay next.
            if (missedWindows > retryDelaysMs.size) throw t   // retry budget exhausted — surface it
            delay(retryDelaysMs[missedWindows - 1])
        }
    }
}

// One download attempt: resumes from the persisted watermark when the remote
// file is still the same, encrypts the body to disk, and advances the `.p`
// watermark every SYNC_BYTES and on each failure.
suspend fun downloadOnce(
    url: String,
    targetPath: String,
    onProgress: (Long, Long) -> Unit,
): String = withContext(Dispatchers.IO) {
    val target = File(targetPath)
    target.parentFile?.mkdirs()
    val keyFile = File("$targetPath.k")
    val stateFile = File("$targetPath.p")

    var offset = 0L
    var material: DownloadCrypto.KeyMaterial? = null
    var expectTotal = -1L
    var validator: String? = null

    // Resuming needs all three: the state, the key sidecar and the partial file.
    val prev = if (stateFile.exists() && keyFile.exists() && target.exists()) {
        runCatching {
            resumeJson.decodeFromString(DesktopResumeState.serializer(), stateFile.readText())
        }.getOrNull()
    } else null
    // A file shorter than the watermark cannot back it, so resuming is skipped and the download
    // starts over.
    if (prev != null && prev.done > 0 && target.length() >= prev.done) {
        // One tiny ranged probe decides whether the partial file is still the
        // same remote object.
        val head = runCatching { openConn(url, "bytes=0-0") }.getOrNull()
        if (head != null) try {
            val code = head.responseCode
            if (code != 200 && code != 206) throw DownloadHttpException(code)
            val tag = head.getHeaderField("ETag") ?: head.getHeaderField("Last-Modified")
            val remoteTotal = if (code == 206) {
                head.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1L
            } else -1L
            // The total must match exactly; the validator is compared only when both sides have
            // one, so a server that omits ETag and Last-Modified still allows resuming on size
            // alone.
            val sameFile = remoteTotal > 0 && remoteTotal == prev.total &&
                (prev.validator == null || tag == null || prev.validator == tag)
            if (sameFile) {
                // A key sidecar that fails to unwrap leaves material null, which makes the
                // download restart from zero with a new key.
                val k = runCatching { DownloadCrypto.unwrap(keyFile) }.getOrNull()
                // A watermark at or beyond the remote size means the body already fully arrived;
                // trimming removes any excess so the file length equals the remote size.
                if (k != null && prev.done >= remoteTotal) {
                    // Everything already arrived: trim to size and finish.
                    RandomAccessFile(target, "rw").use { it.setLength(remoteTotal) }
                    stateFile.delete()
                    File(stateFile.path + ".tmp").delete()
                    onProgress(remoteTotal, remoteTotal)
                    return@withContext target.absolutePath
                }
                if (k != null) {
                    material = k
                    offset = prev.done
                    expectTotal = remoteTotal
                    validator = tag
                }
            }
        } finally { head.disconnect() }
    }

    val conn = openConn(url, if (offset > 0) "bytes=$offset-" else null)
    try {
        conn.connect()
        val code = conn.responseCode
        if (code !in 200..299) throw DownloadHttpException(code)
        // Verify the resume point landed at `offset`, if the server echoes it.
        if (offset > 0 && code == 206) {
            val cr = conn.getHeaderField("Content-Range")
            // Example: a header of "bytes 3000-9999/10000" yields start 3000.
            val start = cr?.removePrefix("bytes")?.trim()?.substringBefore('-')?.toLongOrNull()
            if (start != null && start != offset) throw IOException("Server resumed at byte $start instead of $offset")
        }
    } catch (t: Throwable) {
        conn.disconnect()
        throw t
    }
    // A 200 answer to a ranged request carries the whole body from byte zero, so the old key and
    // watermark no longer match what arrives; dropping the material forces a fresh key below.
    if (offset > 0 && conn.responseCode != 206) { offset = 0; material = null }  // full body: start over
    if (material == null) {
        // Starting fresh removes the old state before a new key is written, so a stale watermark
        // is never paired with the new key.
        offset = 0
        stateFile.delete()
        material = DownloadCrypto.newContentKey(keyFile)
        // May be -1 when the server sends no length; progress then reports every chunk and the
        // truncation check is skipped.
        expectTotal = conn.contentLengthLong
        validator = conn.getHeaderField("ETag") ?: conn.getHeaderField("Last-Modified")
    }
    val mat: DownloadCrypto.KeyMaterial = material
    // With a known total from the probe it is kept; otherwise the ranged Content-Length counts
    // only the remaining bytes, so the offset is added back. Example: offset 3000 and
    // Content-Length 7000 give a total of 10000.
    val total = if (expectTotal > 0) expectTotal else conn.contentLengthLong.let { if (it > 0) it + offset else it }

    try {
        val bufSize = 1024 * 1024
        val stream = conn.inputStream
        val net = (stream as? BufferedInputStream) ?: stream.buffered(bufSize)

        net.use { input ->
            // Drop anything past the resume point before appending.
            RandomAccessFile(target, "rw").use { it.setLength(offset) }
            val raw = FileOutputStream(target, true)
            val buffered = BufferedOutputStream(raw, bufSize)
            // Last offset recorded in the resume state.
            var syncedAt = offset
            fun syncWatermark(enc: OutputStream) {
                runCatching {
                    enc.flush()
                    buffered.flush()
                    runCatching { raw.fd.sync() }
                    // The watermark is the channel size after flush and sync, not the download
                    // counter, so it never points past bytes really on disk.
                    val onDisk = raw.channel.size()
                    // The watermark only ever moves forward; a sync that finds no new bytes leaves
                    // the state file untouched.
                    if (onDisk > syncedAt) {
                        syncedAt = onDisk
                        writeResume(stateFile, DesktopResumeState(total, validator, syncedAt))
                    }
                }
            }
            try {
                // The cipher stream is started at the byte offset so the resumed ciphertext
                // continues the same keystream as the bytes already on disk.
                DownloadCrypto.encryptingStreamAt(buffered, mat.contentKey, mat.ctrIv, offset).use { enc ->
                    val buffer = ByteArray(bufSize)
                    var downloaded = offset
                    var lastReported = -1f
                    onProgress(downloaded, total)
                    while (true) {
                        try {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            enc.write(buffer, 0, read)
                            downloaded += read
                        } catch (t: Throwable) {
                            // Every failure inside the loop, including a cancel from ensureActive,
                            // banks what was written before rethrowing so the next attempt resumes
                            // from it.
                            syncWatermark(enc); throw t
                        }
                        // Example: with SYNC_BYTES of 8 MiB, at most about 8 MiB plus one read
                        // buffer is re-downloaded after a crash.
                        if (downloaded - syncedAt >= SYNC_BYTES) syncWatermark(enc)
                        val frac = if (total > 0) downloaded.toFloat() / total else 0f
                        // Report every whole percent, or every chunk when the total is unknown.
                        if (total > 0 && frac - lastReported < 0.01f) continue
                        lastReported = frac
                        try { onProgress(downloaded, total) }
                        catch (t: Throwable) { syncWatermark(enc); throw t }
                    }
                    enc.flush()
                    buffered.flush()
                    runCatching { raw.fd.sync() }
                    onProgress(downloaded, total)
                    // Below NEAR_COMPLETE of the total the body was silently
                    // truncated: keep the watermark so a retry resumes.
                    if (total > 0 && downloaded < total * NEAR_COMPLETE) {
                        syncWatermark(enc)
                        throw IOException("Connection ended early \u2014 got $downloaded of $total bytes")
                    }
                    stateFile.delete()
                    File(stateFile.path + ".tmp").delete()
                }
            } catch (t: Throwable) {
                // Persist the furthest point on disk before rethrowing; an
                // empty file leaves no resume state behind.
                runCatching {
                    buffered.flush()
                    runCatching { raw.fd.sync() }
                    val onDisk = raw.channel.size()
                    // An empty file has nothing to resume, so its state is removed instead of
                    // recording zero.
                    if (onDisk > 0) {
                        if (onDisk > syncedAt) writeResume(stateFile, DesktopResumeState(total, validator, onDisk))
                    } else {
                        stateFile.delete()
                    }
                }
                throw t
            }
        }
    } finally {
        conn.disconnect()
    }
    target.absolutePath
}

/**
 * The target depends only on the URL; fileName and destDir do not affect the path.
 */
fun resolveDownloadTarget(url: String, fileName: String, destDir: String?): String =
    downloadPathForId(downloadId(url))

// The ciphertext lands as a single flat "<id>.enc" in ~/.galraren/dl/.
fun downloadPathForId(id: String): String = File(downloadDir(), "$id.enc").absolutePath

// A complete download is a non-empty .enc plus its .k and NO .p — the resume
// state is deleted once the file is finished.
fun downloadFileExists(path: String, expectedBytes: Long): Boolean = try {
    val f = File(path)
    val len = f.length()
    // The extra size check uses the same NEAR_COMPLETE tolerance as the end-of-body check, so a
    // file accepted there also counts as present here.
    f.isFile && len > 0 && File("$path.k").isFile && !File("$path.p").exists() &&
        (expectedBytes <= 0 || len >= expectedBytes * NEAR_COMPLETE)
} catch (e: SecurityException) {
    true   // an unreadable path is treated as present
}

fun deleteDownloadFile(path: String) {
    runCatching { File(path).delete() }
    runCatching { File("$path.k").delete() }
    runCatching { File("$path.p").delete() }
    runCatching { File("$path.p.tmp").delete() }
}

// Deletes only the ciphertext files and their sidecars; only the .enc files
// are counted.
fun purgeAllDownloadFiles(): DownloadPurgeResult {
    var files = 0
    var bytes = 0L
    runCatching {
        downloadDir().listFiles()?.forEach { f ->
            if (f.isFile) {
                val n = f.name
                // The ".enc." match catches the .k, .p and .p.tmp sidecars so they are removed
                // with their file, and their bytes are added to the total.
                if (n.endsWith(".enc") || n.contains(".enc.")) {
                    val len = f.length()
                    if (f.delete()) {
                        bytes += len
                        // Bytes are counted only for files that were actually deleted.
                        if (n.endsWith(".enc")) files++
                    }
                }
            }
        }
    }
    return DownloadPurgeResult(files, bytes)
}

fun onDownloadsChanged(running: Int, queued: Int, completed: Int, label: String, fraction: Float, downloadedBytes: Long, totalBytes: Long, etaSeconds: Long) {}

fun onDownloadCompleted(fileName: String, path: String?) {}

// Free bytes on the volume backing the given path, or the download dir.
fun deviceFreeBytes(path: String?): Long = try {
    val p = path?.takeIf { it.isNotBlank() } ?: downloadDir().absolutePath
    // usableSpace reports 0 for a path that does not exist; -1 signals that the query itself
    // threw.
    File(p).usableSpace
} catch (_: Throwable) { -1L }
