package com.example.iptv.data

/** Live state of the active/most-recent download for a progress UI. */
data class DownloadProgress(
    /** Lifecycle state of the download. */
    val status: DownloadStatus = DownloadStatus.Idle,
    /** Display name of the file being downloaded, or `null` when idle. */
    val fileName: String? = null,
    /** Completion fraction in `[0f, 1f]`; meaningful only while running. */
    val fraction: Float = 0f,
    /** Bytes received so far for the active transfer. */
    val downloadedBytes: Long = 0L,
    /** Total size in bytes, or `0` when the server did not report a length. */
    val totalBytes: Long = 0L, // 0 when the server didn't report a length
    /** Destination path of the last completed download, or `null`. */
    val path: String? = null, // destination path of the last completed download
    /** Human-readable failure message, or `null` when not failed. */
    val error: String? = null,
    /** True when the download is a recording, which cannot be resumed. */
    val recording: Boolean = false,
    // Transfer speed in bytes per second, and estimated seconds remaining
    // (-1 when unknown).
    val speedBytesPerSec: Long = 0L,
    val etaSeconds: Long = -1L,
) {
    /** True when the failed/cancelled transfer can be resumed. */
    val canResume: Boolean get() = !recording &&
            (status == DownloadStatus.Failed || status == DownloadStatus.Cancelled)
}
