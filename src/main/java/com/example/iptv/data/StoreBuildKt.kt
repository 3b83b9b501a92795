@file:JvmName("StoreBuildKt")

package com.example.iptv.data

/**
 * HTTPS Play listing → the same listing as a `market://` deep link. A URL with any other
 * scheme passes through unchanged; an http(s) or scheme-less URL without an `id` parameter
 * gives an empty string. Pure: no Android, testable.
 */
fun marketUriFor(listingUrl: String): String {
    val url = listingUrl.trim()
    if (url.substringBefore("://", "").lowercase() !in listOf("", "http", "https")) return url
    // The id stops at &, # or whitespace, so "?id=a.b&hl=en" yields "a.b".
    val id = Regex("[?&]id=([^&#\\s]+)").find(url)?.groupValues?.get(1).orEmpty()
    return if (id.isEmpty()) "" else "market://details?id=$id"
}
