package com.example.iptv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Whether downloading is surfaced now - platform support AND the switch. */
internal val downloadsAvailable: Boolean
    get() = downloadsSupported && StoreBuild.downloadsEnabled

/** Stable id for a stream URL - a 64-bit FNV-1a hash of its chars as 16 hex digits. */
internal fun downloadId(url: String): String {
    var hash = 0xcbf29ce484222325uL
    val prime = 0x100000001b3uL
    for (c in url) {
        // Each UTF-16 char contributes one xor/multiply step; surrogate pairs are hashed as two
        // units.
        hash = hash xor c.code.toULong()
        hash *= prime
    }
    // Leading zero nibbles are dropped by toString, so padding keeps the id exactly 16 digits.
    return hash.toString(16).padStart(16, '0')
}

/**
 * A provider-stable identity for a stream URL: `host[:port][/path]|movie|<id>` denotes the
 * same item across container-extension changes and across `http://` and `https://` spellings
 * of the same panel. Different stream ids, a `/series/` item sharing an id with a movie, and
 * different host paths stay distinct. Empty when the URL has no such shape.
 */
internal fun downloadStreamKey(url: String): String {
    val schemeEnd = url.indexOf("://")
    if (schemeEnd <= 0) return ""
    val scheme = url.substring(0, schemeEnd).lowercase()
    // Fragment is cut before query so a '?' inside a fragment cannot leave fragment text behind.
    val rest = url.substring(schemeEnd + 3).substringBefore('#').substringBefore('?')
    val firstSlash = rest.indexOf('/')
    if (firstSlash <= 0) return ""
    // Drop userinfo (user:pass@) and the default port (:80 for http, :443 for https);
    // explicit non-default ports stay part of the key.
    val authority = rest.substring(0, firstSlash).substringAfterLast('@').lowercase()
    // Split host from port, keeping bracketed IPv6 hosts (`[::1]:8080`) intact.
    val hostEnd = when {
        // indexOf returns -1 without a closing bracket, making hostEnd 0 and rejecting the URL
        // below.
        authority.startsWith("[") -> authority.indexOf(']') + 1
        else -> authority.indexOf(':').let { if (it < 0) authority.length else it }
    }
    if (hostEnd <= 0) return ""
    val host = authority.substring(0, hostEnd)
    val port = authority.substring(hostEnd).removePrefix(":")
    val defaultPort = (scheme == "http" && port == "80") || (scheme == "https" && port == "443")
    val hostKey = if (port.isEmpty() || defaultPort) host else "$host:$port"
    val segments = rest.substring(firstSlash + 1).split('/').filter { it.isNotEmpty() }
    if (segments.size < 4) return ""
    // The type segment sits four from the end, so the last three are typically user, password and
    // id; only the type and id enter the key, so credentials never do.
    if (segments[segments.size - 4].lowercase() !in setOf("movie", "series")) return ""
    val streamId = segments.last().substringBefore('.')
    if (streamId.isEmpty() || !streamId.all { it in '0'..'9' }) return ""
    val pathKey = segments.dropLast(4).joinToString("/")
    return if (pathKey.isEmpty()) "$hostKey|${segments[segments.size - 4].lowercase()}|$streamId"
    else "$hostKey/$pathKey|${segments[segments.size - 4].lowercase()}|$streamId"
}

/**
 * Other spellings of [url]'s stream that hash to different ids: the same stem with each
 * extension in [VOD_EXTENSIONS], with an empty extension and with none, without [url] itself.
 * Empty when [url] has no [downloadStreamKey].
 */
internal fun extensionVariants(url: String): List<String> {
    if (downloadStreamKey(url).isEmpty()) return emptyList()
    val base = url.substringBefore('#').substringBefore('?')
    val lastSlash = base.lastIndexOf('/')
    val dir = base.substring(0, lastSlash + 1)
    val file = base.substring(lastSlash + 1)
    val stem = dir + file.substringBefore('.')
    // Adds "stem." and the bare stem too, since those spellings hash to different ids than any
    // extension form.
    val variants = VOD_EXTENSIONS.map { "$stem.$it" } + "$stem." + stem
    return variants.filterNot { it == url }
}

/** The ids [extensionVariants] resolves to. */
internal fun variantIds(url: String): Set<String> = extensionVariants(url).mapTo(HashSet(), ::downloadId)

/**
 * Stamp [DownloadedItem.streamKey] onto keyless entries whose id, or one of whose variant ids,
 * belongs to a URL in [urls].
 */
internal fun learnStreamKeys(items: List<DownloadedItem>, urls: Sequence<String>): List<DownloadedItem> {
    // Only entries without a key take part; entries that already have one are never overwritten.
    val keyless = items.filter { it.streamKey.isEmpty() }.mapTo(HashSet()) { it.id }
    if (keyless.isEmpty()) return items
    val learned = HashMap<String, String>()
    for (url in urls) {
        // Stops once every keyless id has been learned; remaining URLs cannot add anything.
        if (learned.size == keyless.size) break
        val key = downloadStreamKey(url)
        if (key.isEmpty()) continue
        // Direct id first, then the variant spellings.
        val ids = (sequenceOf(downloadId(url)) + variantIds(url).asSequence()).filter { it in keyless }
        // getOrPut keeps the first URL's key, so earlier URLs in the sequence win for a shared id.
        for (id in ids) learned.getOrPut(id) { key }
    }
    return if (learned.isEmpty()) items
    else items.map { item -> if (item.streamKey.isEmpty()) learned[item.id]?.let { item.copy(streamKey = it) } ?: item else item }
}

/**
 * The entries that belong to [url]'s stream: the exact id first, then other entries with the
 * same [downloadStreamKey], then key-less entries whose id is a variant spelling of [url].
 */
internal fun matchingDownloads(items: List<DownloadedItem>, url: String): List<DownloadedItem> {
    if (url.isBlank() || items.isEmpty()) return emptyList()
    val primaryId = downloadId(url)
    val streamKey = downloadStreamKey(url)
    val exact = items.filter { it.id == primaryId }
    if (streamKey.isEmpty()) return exact
    val matched = ArrayList<DownloadedItem>(exact)
    // Entries already matched by exact id are excluded so none is listed twice.
    matched += items.filter { it.id != primaryId && it.streamKey == streamKey }
    // Key-less fallback - variant ids only; skipped when there are no other key-less entries.
    if (items.any { it.id != primaryId && it.streamKey.isEmpty() }) {
        val variants = variantIds(url)
        matched += items.filter { it.id != primaryId && it.streamKey.isEmpty() && it.id in variants }
    }
    return matched
}

/**
 * The ETA in seconds, or -1 when there's no meaningful estimate to show: nothing left, no
 * speed, or more than a day.
 */
internal fun downloadEtaSeconds(remainingBytes: Long, bytesPerSec: Long): Long {
    if (remainingBytes <= 0L || bytesPerSec <= 0L) return -1L
    // Truncating division, so 1_999 bytes at 1_000 per second is 1 second.
    val eta = remainingBytes / bytesPerSec
    // Exactly one day is still shown; only above 86_400 seconds is -1 returned.
    return if (eta > MAX_DOWNLOAD_ETA_SECONDS) -1L else eta
}

/** Cap for [downloadEtaSeconds] - one day. */
private const val MAX_DOWNLOAD_ETA_SECONDS = 86_400L

/** Epoch-seconds cutoff for the download size check. */
const val DOWNLOAD_SIZE_CHECK_SINCE = 1786492800L

/**
 * Decimal size text ("711 MB", "3.2 GB") for a byte count, or "" when it is not positive.
 */
internal fun formatBytesCompact(bytes: Long): String = when {
    bytes <= 0L -> ""
    // Integer division truncates to one decimal: 3_249_000_000 becomes 32 tenths, "3.2 GB".
    bytes >= 1_000_000_000L -> "${(bytes / 100_000_000L) / 10.0} GB"
    bytes >= 1_000_000L -> "${bytes / 1_000_000L} MB"
    bytes >= 1_000L -> "${bytes / 1_000L} KB"
    else -> "$bytes B"
}

/**
 * Coarse duration text for a transfer ETA - "3h 24m", "12m 05s", "45s" - or "" for a
 * negative value.
 */
internal fun formatDurationShort(seconds: Long): String {
    if (seconds < 0) return ""
    // Zero is shown as "1s" rather than "0s".
    val s = seconds.coerceAtLeast(1L)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // Minutes or seconds under ten are zero-padded only as the second unit: 725 gives "12m 05s".
    fun two(n: Long) = if (n < 10) "0$n" else n.toString()
    return when {
        h > 0 -> "${h}h ${two(m)}m"
        m > 0 -> "${m}m ${two(sec)}s"
        else -> "${sec}s"
    }
}

/** Container extensions tried by [extensionVariants]. */
private val VOD_EXTENSIONS = listOf("mp4", "mkv", "avi", "ts", "m4v", "mov", "webm", "flv", "m3u8", "mpg", "mpeg", "wmv", "3gp")

/** URI scheme of locally generated encrypted download URIs. */
internal const val ENCRYPTED_DOWNLOAD_SCHEME = "streameowdl://"

/** One process-lifetime download controller. */
internal val sharedDownloads: DownloadController =
    DownloadController(CoroutineScope(SupervisorJob() + Dispatchers.Default))
