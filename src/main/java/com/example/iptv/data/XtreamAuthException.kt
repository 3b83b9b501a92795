package com.example.iptv.data

import com.example.iptv.currentUnixSeconds

/**
 * The portal answered the login with `auth` other than 1; carries the status, expiry and message
 * it sent.
 */
class XtreamAuthException(
    val statusRaw: String?,
    val expDate: Long?,
    val serverMessage: String?,
) : Exception("xtream:auth/${statusRaw.orEmpty()}") {
    /** The refusal named by the status, or an expiry already past at [nowSec]. */
    fun reason(nowSec: Long = currentUnixSeconds()): AccountRefusal = when {
        statusRaw.equals("Disabled", ignoreCase = true) -> AccountRefusal.Disabled
        statusRaw.equals("Banned", ignoreCase = true) -> AccountRefusal.Banned
        statusRaw.equals("Expired", ignoreCase = true) || lapsedAt(nowSec) != null -> AccountRefusal.Expired
        else -> AccountRefusal.NotAccepted
    }

    /** The expiry (unix seconds) when it is known and already past at [nowSec]. */
    fun lapsedAt(nowSec: Long): Long? = expDate?.takeIf { it in 1..nowSec }
}

/** The portal refused the login with HTTP [code] (401 or 403). */
class XtreamHttpRefusalException(val code: Int) : Exception("xtream:http/$code")
