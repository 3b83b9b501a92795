/*
 * Models a sync fetch reply; every field has a default, so absent JSON keys still decode.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncGetResponse(
    val ok: Boolean = false,
    val data: SyncData? = null,
    val pendingShare: PendingShare? = null,
    val message: String = ""
)
