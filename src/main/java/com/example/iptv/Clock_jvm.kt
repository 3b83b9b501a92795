/*
 * Supplies the JVM clock readings: local calendar fields and UTC epoch seconds.
 */
package com.example.iptv

fun currentDateTimeParts(): IntArray {
    val c = java.util.Calendar.getInstance()
    // Fields run year to second; Calendar months are zero-based, hence +1.
    return intArrayOf(
        c.get(java.util.Calendar.YEAR),
        c.get(java.util.Calendar.MONTH) + 1,
        c.get(java.util.Calendar.DAY_OF_MONTH),
        c.get(java.util.Calendar.HOUR_OF_DAY),
        c.get(java.util.Calendar.MINUTE),
        c.get(java.util.Calendar.SECOND)
    )
}

fun currentUnixSeconds(): Long = System.currentTimeMillis() / 1000
