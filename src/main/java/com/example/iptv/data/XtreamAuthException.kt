package com.example.iptv.data

import com.example.iptv.currentUnixSeconds

/**
 * The panel answered the login but did not accept it (auth != 1). Carries what the server sent:
 * its status text, the account's expiry (Unix seconds) and its message.
 */
class XtreamAuthException(
    val statusRaw: String?,
    val expDate: Long?,
    val serverMessage: String?,
) : Exception("xtream:auth/${statusRaw.orEmpty()}") {

    /** Why the account was refused, judged at [nowSec]: the status text first, then a lapsed expiry. */
    fun reason(nowSec: Long = currentUnixSeconds()): AccountRefusal = when (statusRaw?.lowercase()) {
        "disabled" -> AccountRefusal.Disabled
        "banned" -> AccountRefusal.Banned
        "expired" -> AccountRefusal.Expired
        else -> if (lapsedAt(nowSec) != null) AccountRefusal.Expired else AccountRefusal.NotAccepted
    }

    /** The expiry date when it is known and already past at [nowSec], else null. */
    fun lapsedAt(nowSec: Long = currentUnixSeconds()): Long? = expDate?.takeIf { it in 1..nowSec }
}

/** The panel refused the login with HTTP 401 or 403. */
class XtreamHttpRefusalException(val code: Int) : Exception("xtream:http/$code")
