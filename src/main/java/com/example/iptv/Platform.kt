/*
 * Declares a platform abstraction exposing a single read-only name.
 */
package com.example.iptv

interface Platform {
    val name: String
}
