/*
 * Serializable record linking a keyword to a stream's program, its start time and source.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledReminder(
    val id: Int,
    val keyword: String,
    val streamId: Int,
    val channelName: String,
    val programTitle: String,
    val startAt: Long,
    val source: String,
)
