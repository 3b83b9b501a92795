package com.example.iptv.data

/**
 * Result of a syncGet pull.
 *
 * @param reached whether the server answered successfully
 * @param data    the sync data returned by the server (may be null)
 * @param pendingShare the record awaiting receipt sent to this device (null when there is none)
 */
data class SyncPull(
    val reached: Boolean,
    val data: SyncData?,
    val pendingShare: PendingShare? = null,
)
