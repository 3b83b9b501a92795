/*
 * Serializable reply holding an ok flag and a message; each field takes its default when absent
 * from the input.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncPutResponse(val ok: Boolean = false, val message: String = "")
