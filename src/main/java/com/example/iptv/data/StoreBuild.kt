package com.example.iptv.data

/**
 * Store policy flags for this build, plus its Google Play listing.
 *
 *  - [linksOut]: whether links may lead out of the app.
 *  - [downloadsEnabled]: whether downloads are available.
 */
object StoreBuild {
    var linksOut: Boolean = true
    var downloadsEnabled: Boolean = true

    /**
     * This build's Play listing URL (`https://play.google.com/...details?id=<package>`).
     * Empty when the build has none.
     */
    var listingUrl: String = ""

    private const val OWN_SUFFIX = ".app"
    private const val SIBLING_SUFFIX = ".pro"

    /**
     * The sibling listing, derived from [listingUrl]: a package ending in `.app` becomes the
     * same stem ending in `.pro`. Empty when [listingUrl] is not a Play listing, the package
     * has no `.app` suffix, or nothing is left before it.
     */
    val siblingListingUrl: String get() {
        val own = listingUrl.trim()
        // Both checks are needed before substringAfter, which would otherwise return the whole URL
        // as the id.
        if (!own.startsWith("https://play.google.com/") || !own.contains("details?id=")) return ""
        val id = own.substringAfter("details?id=").substringBefore('&').substringBefore('#')
        // removeSuffix returns the id unchanged when there is no ".app", so the equality check
        // rejects it; a bare ".app" leaves a blank stem, also rejected. Example: "tv.app" → stem
        // "tv" → "tv.pro".
        val stem = id.removeSuffix(OWN_SUFFIX).takeIf { it != id && it.isNotBlank() } ?: return ""
        // Any query parameters after the id and any fragment are dropped; only the prefix up to
        // "details?id=" is kept.
        return own.substringBefore("details?id=") + "details?id=" + stem + SIBLING_SUFFIX
    }

    val marketUri: String get() = marketUriFor(listingUrl)
    val siblingMarketUri: String get() = marketUriFor(siblingListingUrl)
}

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
