package com.example.iptv.data

/** Optional desktop notification bridge; null when no sender is installed. */
object DesktopNotifier {
    /**
     * Callers must handle null; assigning a sender turns notifications on.
     */
    var send: ((title: String, message: String) -> Unit)? = null
}
