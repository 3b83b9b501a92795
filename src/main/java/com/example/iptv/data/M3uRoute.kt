package com.example.iptv.data

/**
 * How an M3U URL is served: through the Xtream API with the given credentials, or as a plain
 * flat playlist.
 */
sealed interface M3uRoute {
    /**
     * The credentials are kept so Xtream API requests can be built from host, port and scheme.
     */
    data class Xtream(
        val host: String,
        val port: Int,
        val useHttps: Boolean,
        val username: String,
        val password: String,
    ) : M3uRoute

    /** Plain playlist. */
    data object Flat : M3uRoute
}
