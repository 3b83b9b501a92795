package com.example.iptv.state

/** Số chữ số tối đa khi gõ số kênh. */
const val CHANNEL_NUMBER_MAX_DIGITS = 5

// Bấm 0 khi chưa gõ gì: quay về kênh trước.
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
 * Số kênh của từng mục: dùng [PlaylistEntry.channelNum] nếu có mục nào mang số dương,
 * nếu không thì đánh số 1..N theo thứ tự danh sách.
 */
class ChannelNumbers(entries: List<PlaylistEntry>,) {
    private val numbered = entries.any { it.channelNum>0 }
    // Số kênh theo vị trí; số âm được đưa về 0 (không có số).
    private val numbers = IntArray(entries.size) {
        i -> if (numbered) entries[i].channelNum.coerceAtLeast(0) else i + 1
    }
    // Số trùng: giữ vị trí đầu tiên; bỏ qua số 0.
    private val firstIndexOf: Map<Int,Int> = HashMap<Int,Int>().also { map ->
        numbers.forEachIndexed { index,n ->
        if (n>0&&!map.containsKey(n)) map[n] = index
        }
    }

    // Các số kênh đã sắp xếp, để tìm nhị phân.
    private val sorted = firstIndexOf.keys.toIntArray().apply { sort() }
    /**
     * Returns null both for an out-of-range index and for an entry without a positive number.
     */
    fun numberAt(index: Int)= numbers.getOrNull(index)?.takeIf { it>0 }

    fun indexOf(number: Int) = firstIndexOf[number]?:-1

    /**
     * Còn số kênh nào bắt đầu bằng [digits] và dài hơn không?
     */
    fun mayContinue(digits: String): Boolean {
        // Digits that don't parse as a number return false, so the caller treats the input as
        // Complete.
        val prefix = digits.toLongOrNull()?:return false
        var lo = prefix*10
        // For "12", this checks 120..129, then 1200..1299, and so on. Long arithmetic keeps hi
        // from overflowing once it passes Int.MAX_VALUE.
        var hi = lo + 9 // Mỗi vòng thêm một chữ số, cho tới khi vượt Int.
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
