/*
 * Server login settings that also build a base URL.
 */
package com.example.iptv.domain

data class XtreamCredentials(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val useHttps: Boolean = false,
) {
    val baseUrl: String get() = "${if (useHttps) "https" else "http"}://$host:$port"
}
