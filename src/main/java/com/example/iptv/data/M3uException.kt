package com.example.iptv.data

/**
 * Playlist failure for the M3U path. The message carries only the kind and the optional HTTP
 * status (e.g. `m3u:NotFound/404`), no user-facing text.
 */
class M3uException(
    val kind: M3uErrorKind,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : Exception("m3u:${kind.name}${httpStatus?.let { "/$it" }.orEmpty()}", cause)
