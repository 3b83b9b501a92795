/*
 * Holds an id plus an optional migrateFrom id, which defaults to null.
 */
package com.example.iptv.data

data class DeviceIdentity(
    val id: String,
    val migrateFrom: String? = null,
)
