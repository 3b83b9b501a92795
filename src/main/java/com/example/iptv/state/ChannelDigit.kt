package com.example.iptv.state

/** The result of one digit press when choosing a channel. */
sealed interface ChannelDigit {
    /** Not enough digits yet and some channel number still matches the prefix — still typing. */
    data class Typing(val digits: String) : ChannelDigit
    /** Enough digits, or no channel number can extend it any further — look it up now. */
    data class Complete(val digits: String) : ChannelDigit
    /** «0» when nothing has been typed yet — the previous channel. */
    data object Previous : ChannelDigit
}
