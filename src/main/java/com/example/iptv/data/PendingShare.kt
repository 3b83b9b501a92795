package com.example.iptv.data

import kotlinx.serialization.Serializable

/** A share code together with its item [count] and timestamp [at]. */
@Serializable
data class PendingShare(
    val code: String = "",
    val count: Int = 0,
    val at: Long = 0,
)
