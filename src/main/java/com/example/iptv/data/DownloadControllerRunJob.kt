/*
 * Runs one download for a URL, turning progress callbacks into state updates and then settling a
 * final status. Each progress tick computes a fraction, takes speed from the URL's rate tracker,
 * derives an ETA and writes all three through update(url). Success marks the download Done and
 * notifies listeners, cancellation marks it Cancelled, and any other error marks it Failed.
 * Whatever the outcome, the job and rate entries are dropped and pump is called.
 */
package com.example.iptv.data

import java.util.concurrent.CancellationException

internal suspend fun DownloadController.runJob(url: String, target: String, recording: Boolean, fileName: String) {
    try {
        val path = downloadToDevice(url, target) { done, total ->
            val fraction = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
            val tracker = rates[url]
            // With no tracker for this URL, the speed is 0.
            val speed = tracker?.sample(done) ?: 0L
            // Only a known total can yield a meaningful ETA.
            val eta = if (total > 0) downloadEtaSeconds(total - done, speed) else -1L
            update(url) {
                it.copy(fraction = fraction, downloadedBytes = done, totalBytes = total,
                    speedBytesPerSec = speed, etaSeconds = eta)
            }
        }
        update(url) { it.copy(status = DownloadStatus.Done, fraction = 1f, path = path,
            speedBytesPerSec = 0L, etaSeconds = -1L) }
        // Recordings are not registered as completed downloads.
        if (!recording) onDownloadCompleted(fileName, path)
        onComplete?.invoke(url, path, fileName)
    } catch (c: CancellationException) {
        update(url) { it.copy(status = DownloadStatus.Cancelled,
            speedBytesPerSec = 0L, etaSeconds = -1L) }
        // A cancelled recording still reports its target file.
        if (recording) onComplete?.invoke(url, target, fileName)
    } catch (t: Throwable) {
        update(url) { it.copy(status = DownloadStatus.Failed, error = "Download failed",
            speedBytesPerSec = 0L, etaSeconds = -1L) }
    } finally {
        // This cleanup runs on every outcome, so the URL's entries are gone before pump runs.
        jobs.remove(url)
        rates.remove(url)
        pump()
    }
}
