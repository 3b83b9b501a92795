package com.example.iptv.data

/** Route strings a notification tap can carry under [EXTRA]. */
object NotificationRoute {
    /**
     * The intent extra key; the route values below are the strings stored under it.
     */
    const val EXTRA = "com.example.iptv.route"

    /** Route to the "What's New" screen. */
    const val WHATS_NEW = "whatsnew"

    /** Route to the downloads screen. */
    const val DOWNLOADS = "downloads"

    /** Route to the movie with [streamId]. */
    fun movie(streamId: Int) = "vod:$streamId"

    /** Route to the series with [seriesId]. */
    fun series(seriesId: Int) = "show:$seriesId"
}
