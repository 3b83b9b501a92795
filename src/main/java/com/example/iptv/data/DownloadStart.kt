package com.example.iptv.data

/** Outcome of a request to start a download. */
enum class DownloadStart {
    /** The transfer was launched. */
    Started,

    /** The request was queued to run later. */
    Queued,

    /** A finished file with the chosen name is already present. */
    AlreadyDownloaded,

    /** The same download is already running. */
    InProgress,

    /** The download was refused. */
    Blocked,
}
