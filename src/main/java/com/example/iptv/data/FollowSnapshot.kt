package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Baseline for one follow token, recorded at snapshot time.
 */
@Serializable
data class FollowSnapshot(
    /** Number of items in the followed catalog at snapshot time. */
    val count: Int = 0,
    /** Newest value seen at snapshot time. */
    val newest: Long = 0,
)
