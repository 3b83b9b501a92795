/*
 * Bundles a host, port and HTTPS flag into one immutable value with value equality.
 */
package com.example.iptv.ui.screens

internal data class ParsedHost(val host: String, val port: Int, val useHttps: Boolean)
