package com.example.iptv.data

/**
 * Cause kept on an [M3uException]: the failure's type and nothing of its message, since the
 * client's messages quote the playlist URL and with it the account's credentials.
 */
class M3uCause private constructor(type: String) : Exception(type) {
    companion object {
        /**
         * A type without a qualified name, such as an anonymous or local class, falls back to
         * "Throwable".
         */
        fun of(t: Throwable): M3uCause = M3uCause(t::class.qualifiedName ?: "Throwable")
    }
}
