package com.example.iptv.state

/** The maximum number of digits when typing a channel number. */
const val CHANNEL_NUMBER_MAX_DIGITS = 5

// Pressing 0 when nothing has been typed yet: go back to the previous channel.
fun channelDigit(typed: String,digit: Int,numbers: ChannelNumbers): ChannelDigit {
    if (typed.isEmpty() && digit == 0) return ChannelDigit.Previous
    val next = typed + digit
    // Input completes at 5 digits, or as soon as no longer channel number starts with the typed
    // prefix.
    return if (next.length < CHANNEL_NUMBER_MAX_DIGITS && numbers.mayContinue(next))
        ChannelDigit.Typing(next)
    else
        ChannelDigit.Complete(next)
}

/**
 * The channel number of each entry: uses [PlaylistEntry.channelNum] if any entry carries a positive
 * number, otherwise numbers them 1..N in list order.
 */
class ChannelNumbers(entries: List<PlaylistEntry>,) {
    private val numbered = entries.any { it.channelNum>0 }
    // Channel number by position; negative numbers are set to 0 (no number).
    private val numbers = IntArray(entries.size) {
        i -> if (numbered) entries[i].channelNum.coerceAtLeast(0) else i + 1
    }
    // Duplicate numbers: keep the first position; skip the number 0.
    private val firstIndexOf: Map<Int,Int> = HashMap<Int,Int>().also { map ->
        numbers.forEachIndexed { index,n ->
        if (n>0&&!map.containsKey(n)) map[n] = index
        }
    }

    // The channel numbers, sorted for binary search.
    private val sorted = firstIndexOf.keys.toIntArray().apply { sort() }
    /**
     * Returns null both for an out-of-range index and for an entry without a positive number.
     */
    fun numberAt(index: Int)= numbers.getOrNull(index)?.takeIf { it>0 }

    fun indexOf(number: Int) = firstIndexOf[number]?:-1

    /**
     * Is there still a channel number that starts with [digits] and is longer?
     */
    fun mayContinue(digits: String): Boolean {
        // Digits that don't parse as a number return false, so the caller treats the input as
        // Complete.
        val prefix = digits.toLongOrNull()?:return false
        var lo = prefix*10
        // For "12", this checks 120..129, then 1200..1299, and so on. Long arithmetic keeps hi
        // from overflowing once it passes Int.MAX_VALUE.
        var hi = lo + 9 // Each round adds one digit, until it passes Int.
        while (lo<=Int.MAX_VALUE) {
            if (anyBetween(lo,hi)) return true
            lo *= 10
            hi = hi*10 + 9
        }
        return false
    }

    /**
     * This is a lower-bound search for the first sorted number at or above lo. It needs sorted to
     * be ascending.
     */
    private fun anyBetween(lo: Long,hi: Long): Boolean {
        var a = 0
        var b = sorted.size
        while (a<b) {
            val mid = (a + b) ushr 1
            if (sorted[mid]<lo) a = mid + 1 else b = mid
        }
        return a<sorted.size&&sorted[a]<=hi
    }
}
