package com.example.iptv.data

/** File extension of the URL's last path segment (query dropped), or null unless it is
 *  2–4 letters or digits. */
internal fun fileExtensionOf(url: String): String? {
    val tail = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
    return tail.takeIf { it.length in 2..4 && it.all { c -> c.isLetterOrDigit() } }
}
