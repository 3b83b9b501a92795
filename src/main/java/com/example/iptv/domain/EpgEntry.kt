/*
 * Holds one programme guide entry as an immutable value; both flags are false unless passed.
 */
package com.example.iptv.domain

data class EpgEntry(
    val id: String,
    val epgId: String,
    val title: String,
    val description: String?,
    val start: Long,
    val end: Long,
    val nowPlaying: Boolean = false,
    val hasArchive: Boolean = false,
)
