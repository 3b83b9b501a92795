package com.example.iptv.data

/** Coarse state of a download, mirrored into the UI. */
enum class DownloadStatus {
    /** No download in progress; the initial state. */
    Idle,

    /** A request was queued but is not yet running. */
    Queued,

    /** A transfer is actively in progress. */
    Running,

    /** The most recent download completed successfully. */
    Done,

    /** The most recent download failed; see [DownloadProgress.error]. */
    Failed,

    /** The most recent transfer was cancelled. */
    Cancelled,
}
