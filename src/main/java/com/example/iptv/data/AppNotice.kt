package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * One row of the in-app notice inbox. [titleKey]/[bodyKey] name translations shown in the
 * viewer's language ({0} = [bodyArg]); [title]/[body] are the stored text used when there is
 * none. [key] is when it was pushed (epoch seconds).
 */
@Serializable
data class AppNotice(
    val id: String,
    /** "update", "tip" or "system". */
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val titleKey: String? = null,
    val bodyKey: String? = null,
    val bodyArg: String? = null,
    /** Where a tap leads (see the NOTICE_ROUTE_ constants); null = nowhere. */
    val route: String? = null,
    val key: Long = 0L,
    val read: Boolean = false,
)
