package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * The licence server's answer to an "activate" or "validate" call. Every field has a default, so a
 * reply that leaves any key out still decodes.
 */
@Serializable
data class LicenseResult(
    /** "active", "trial", "expired", "invalid", ... */
    val status: String = "",
    val message: String = "",
    /** Why the licence is refused ("expired", "unverified", ...); blank when it is not. */
    val reason: String = "",
    val daysLeft: Int = 0,
    val brandId: String = "",
    /** Oldest app version still allowed to run; blank = no minimum. */
    val minVersion: String = "",
    val updateUrl: String = "",
    val updateRequired: Boolean = false,
    val latestVersion: String = "",
    val latestVariant: String = "",
    /** Admin broadcast id; 0 = none. */
    val noticeId: Long = 0L,
    val noticeTitle: String = "",
    val noticeBody: String = "",
    val noticeUrl: String = "",
)

/** Only an active or trial licence lets the app run. */
fun LicenseResult.isUsable(): Boolean = status == "active" || status == "trial"

/**
 * The extension and this function would have the same JVM signature in one file class; the
 * distinct name keeps both compilable.
 */
@JvmName("isUsableResult")
fun isUsable(result: LicenseResult): Boolean = result.isUsable()
