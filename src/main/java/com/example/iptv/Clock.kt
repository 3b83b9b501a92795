package com.example.iptv

/**
 * 12-hour clock label, e.g. `7:42 PM`.
 */
fun formatClockLabel(parts: IntArray): String {
    val h24 = parts.getOrElse(3) { 0 }
    val min = parts.getOrElse(4) { 0 }
    val ampm = if (h24 < 12) "AM" else "PM"
    // Both midnight and noon give 0 here and show as 12.
    var hr = h24 % 12
    if (hr == 0) hr = 12
    val mm = if (min < 10) "0$min" else "$min"
    return "$hr:$mm $ampm"
}

private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
                            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** Date label, e.g. `Jan 5, 2026`. */
fun formatDateLabel(parts: IntArray): String {
    // The month in parts is 1-based; out-of-range values show "?".
    val month = MONTHS.getOrElse(parts.getOrElse(1) { 1 } - 1) { "?" }
    val day = parts.getOrElse(2) { 1 }
    val year = parts.getOrElse(0) { 0 }
    return "$month $day, $year"
}

/** Formats a UTC Unix timestamp (seconds) as `Jan 5, 2026`, or "—" for missing/zero values. */
fun formatUtcDate(unixSec: Long): String {
    if (unixSec <= 0L) return "—"
    // Civil-from-days algorithm (proleptic Gregorian, no JDK needed).
    var z = unixSec / 86400 + 719468
    // Floor division for negative day counts; each 400-year era is 146097 days.
    val era = (if (z >= 0) z else z - 146096) / 146097
    val doe = z - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    var y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // Months run March=0 through February=11; 153 days span every five months.
    val mp = (5 * doy + 2) / 153
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
    // Maps the March-based month back to 1..12, e.g. mp 10 gives 1 for January.
    val m = (mp + (if (mp < 10) 3 else -9)).toInt()
    // January and February count in the next shifted year, so the civil year moves up by one.
    if (m <= 2) y += 1
    val month = MONTHS.getOrElse(m - 1) { "?" }
    return "$month $d, ${y.toInt()}"
}

/** Short date + time label, e.g. `Jan 5 · 7:42 PM`. */
fun formatShortDateTime(parts: IntArray): String {
    val month = MONTHS.getOrElse(parts.getOrElse(1) { 1 } - 1) { "?" }
    val day = parts.getOrElse(2) { 1 }
    return "$month $day · ${formatClockLabel(parts)}"
}

/**
 * The device's local-time offset from UTC, in seconds — derived from the platform's local
 * clock fields and the UTC epoch, so it needs no platform-specific API.
 */
fun localOffsetSeconds(): Int {
    val p = currentDateTimeParts()
    val localSecOfDay = p.getOrElse(3) { 0 } * 3600 + p.getOrElse(4) { 0 } * 60 + p.getOrElse(5) { 0 }
    // Double modulo keeps the UTC second of day in 0..86399 even for negative timestamps.
    val utcSecOfDay = ((currentUnixSeconds() % 86400) + 86400) % 86400
    var off = (localSecOfDay - utcSecOfDay).toInt()
    // The difference can wrap past midnight, so values outside ±12 hours are folded back by a day,
    // e.g. local 00:30 vs UTC 23:30 gives -82800, which becomes +3600.
    if (off > 43200) off -= 86400
    if (off < -43200) off += 86400
    return off
}

private fun twoDigits(n: Int) = if (n < 10) "0$n" else n.toString()

/** Formats a UTC Unix timestamp as a local `HH:MM`, or "--:--" for missing/zero values. */
fun formatLocalHm(unixSeconds: Long): String {
    if (unixSeconds <= 0L) return "--:--"
    // The offset is the current one, so a timestamp on the other side of a daylight-saving change
    // can be off by an hour.
    val local = unixSeconds + localOffsetSeconds()
    val totalMin = local / 60
    // floorMod keeps hours in 0..23 and minutes in 0..59 when the local time is before the epoch.
    val h = (Math.floorMod(totalMin / 60, 24)).toInt()
    val m = (Math.floorMod(totalMin, 60)).toInt()
    return twoDigits(h) + ":" + twoDigits(m)
}

/** Formats a UTC Unix timestamp as a local `Mon DD · HH:MM` (with date), or "--" when missing. */
fun formatLocalDayTime(unixSeconds: Long): String {
    if (unixSeconds <= 0L) return "--"
    val local = unixSeconds + localOffsetSeconds()
    // Plain division rounds toward zero, so negative local times land on the wrong day.
    val days = local / 86400
    // Civil-from-days on the local day.
    val z = days + 719468
    val era = (if (z >= 0) z else z - 146096) / 146097
    val doe = z - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
    val m = (mp + (if (mp < 10) 3 else -9)).toInt()
    val monthName = MONTHS.getOrElse(m - 1) { "?" }
    return "$monthName $d · ${formatLocalHm(unixSeconds)}"
}
