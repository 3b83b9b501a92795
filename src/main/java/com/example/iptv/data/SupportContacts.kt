package com.example.iptv.data

/** Contact links shown on the support screen — defaults baked in, overridable via /api/support. */
data class SupportContacts(
    val telegram: String = "https://t.me/ExampleSupport",
    val telegramChannel: String = "https://t.me/ExampleNews",
) {
    /** t.me links are t.me/<handle>; the handle is the last path segment. */
    val telegramHandle: String get() = "@" + telegram.substringAfterLast('/')
    /**
     * Same last-segment rule; a trailing slash would give a bare "@".
     */
    val telegramChannelHandle: String get() = "@" + telegramChannel.substringAfterLast('/')
}
