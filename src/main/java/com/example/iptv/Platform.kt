package com.example.iptv

interface Platform {
    val name: String
}

/**
 * Each target supplies its own implementation.
 */
expect fun getPlatform(): Platform
