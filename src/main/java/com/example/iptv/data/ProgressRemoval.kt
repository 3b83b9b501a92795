package com.example.iptv.data

import kotlinx.serialization.Serializable

/** A progress tombstone on the wire: progress key [k] removed at [at] (epoch seconds). */
@Serializable
data class ProgressRemoval(val k: String, val at: Long)
