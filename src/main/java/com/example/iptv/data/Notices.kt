package com.example.iptv.data

import com.example.iptv.currentUnixSeconds

/** An admin broadcast seen for the first time is shown only this long after it was sent. */
const val NOTICE_FRESH_SECONDS = 7 * 86_400L

/** [n] at the top of [list], replacing any earlier notice with the same id. */
fun pushNotice(list: List<AppNotice>, n: AppNotice): List<AppNotice> =
    listOf(n) + list.filterNot { it.id == n.id }

/** The notices to show; while kids mode is locked, those leading out to a store or download page are hidden. */
fun visibleNotices(notices: List<AppNotice>, kidsLocked: Boolean): List<AppNotice> =
    if (!kidsLocked) notices else notices.filterNot { n -> n.route?.let(::isStandingNoticeRoute) == true }

/**
 * JvmName is needed because this extension compiles to the same JVM signature as the two-argument
 * function above, and the two would clash.
 */
@JvmName("visibleNoticesOf")
fun List<AppNotice>.visibleNotices(kidsLocked: Boolean): List<AppNotice> = visibleNotices(this, kidsLocked)

/** The inbox row for admin broadcast [id], pushed at [now]. */
fun adminNotice(id: Long, title: String, body: String, now: Long): AppNotice =
    AppNotice(id = "admin_$id", kind = "system", title = title, body = body, key = now)

/** Broadcast ids are their send time in epoch seconds; fresh while under [NOTICE_FRESH_SECONDS] old. */
fun noticeIsFresh(id: Long, now: Long = currentUnixSeconds()): Boolean = now - id < NOTICE_FRESH_SECONDS

/**
 * The translation of [key] ([translated], with {0} replaced by [arg]) when there is one, else the
 * stored [fallback]. A translation equal to the key itself means the key is unknown.
 */
fun resolvedNoticeText(key: String?, translated: String, fallback: String, arg: String?): String =
    if (key == null || translated.isBlank() || translated == key) fallback
    else translated.replace("{0}", arg.orEmpty())

/**
 * Compares dotted version strings part by part as numbers ("1.0.10" > "1.0.9"); a missing or
 * non-numeric part counts as 0. Negative, zero or positive like [Comparable.compareTo].
 */
fun compareVersions(a: String, b: String): Int {
    val pa = a.trim().split('.')
    val pb = b.trim().split('.')
    for (i in 0 until maxOf(pa.size, pb.size)) {
        // takeWhile keeps only the leading digits, so "10-beta" reads as 10 and "rc1" as 0. A part
        // too large for Int also gives 0.
        val x = pa.getOrNull(i)?.takeWhile(Char::isDigit)?.toIntOrNull() ?: 0
        val y = pb.getOrNull(i)?.takeWhile(Char::isDigit)?.toIntOrNull() ?: 0
        // The first part that differs decides. Since a missing part counts as 0, "1.2" equals
        // "1.2.0".
        if (x != y) return x.compareTo(y)
    }
    return 0
}
