/*
 * Bundles host, port, HTTPS flag and login credentials into one record compared by value.
 */
package com.example.iptv.data

data class XtreamUrl(
    val host: String,
    val port: Int,
    val useHttps: Boolean,
    val username: String,
    val password: String
)
