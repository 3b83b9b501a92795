package com.example.iptv.state

/** Where the server is listening: host, port and scheme. */
data class ServerEndpoint(
    val host: String,
    val port: Int,
    val useHttps: Boolean = false,
)
