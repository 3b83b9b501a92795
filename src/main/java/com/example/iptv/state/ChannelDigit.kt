package com.example.iptv.state

/** Kết quả một lần bấm số khi chọn kênh. */
sealed interface ChannelDigit {
    /** Chưa đủ chữ số và còn kênh có số khớp tiền tố — đang gõ tiếp. */
    data class Typing(val digits: String) : ChannelDigit
    /** Đủ chữ số hoặc không còn số kênh nào mở rộng được — tra ngay. */
    data class Complete(val digits: String) : ChannelDigit
    /** «0» khi chưa gõ gì — kênh trước. */
    data object Previous : ChannelDigit
}
