package com.example.iptv.data

/** Result of purging downloaded files. */
data class DownloadPurgeResult(
    /** Number of files removed. */
    val files: Int,
    /** Total bytes freed across [files]. */
    val bytes: Long,
)
