package com.example.iptv.state

import com.example.iptv.data.AppNotice
import com.example.iptv.data.DownloadedItem
import com.example.iptv.data.FollowAlert
import com.example.iptv.data.SourceState
import com.example.iptv.data.WatchProgress

class AppState {
    private var favChannelChangedAt: Map<Int, Long> = emptyMap()
    private var favMovieChangedAt: Map<Int, Long> = emptyMap()
    private var favSeriesChangedAt: Map<Int, Long> = emptyMap()
    private var removedProgress: Map<String, Long> = emptyMap()
    private var allSourceState: Map<String, SourceState> = emptyMap()
    private var legacyFavorites: SourceState? = null
    private var lastBroadcastId: Long? = null
    private var activeContentSource: String? = null
    /**
     * Both are lateinit, so reading either before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceId: String
    private lateinit var uploadCode: String

    // Update applied to the downloads list when a single item is removed.
    private fun dropDownload(item: DownloadedItem, list: List<DownloadedItem>): List<DownloadedItem> =
        list.filterNot { it.id == item.id }

    // Update applied to the downloads list when everything is removed.
    private fun clearDownloads(list: List<DownloadedItem>): List<DownloadedItem> = emptyList()

    // Callbacks handed to the cache layer.
    private fun onCacheStamp(at: Long) {
        // Forwards the cache layer's timestamp so the data-updated mark tracks the cache's refresh
        // time.
        stampDataUpdated(at)
    }

    /**
     * Forwards the cache layer's offline flag unchanged; true means the cache reports no
     * connection.
     */
    private fun onCacheOffline(off: Boolean) {
        setOffline(off)
    }

    /**
     * Snapshot of every field a demo session can change, so the state held before the demo can be
     * put back as one unit.
     */
    private class DemoBaseline(
        val allSourceState: Map<String, SourceState>,
        val legacyFavorites: SourceState?,
        val favoriteChannelIds: Set<Int>,
        val favoriteMovieIds: Set<Int>,
        val favoriteSeriesIds: Set<Int>,
        val favChannelChangedAt: Map<Int, Long>,
        val favMovieChangedAt: Map<Int, Long>,
        val favSeriesChangedAt: Map<Int, Long>,
        val continueWatching: List<WatchProgress>,
        val removedProgress: Map<String, Long>,
        val watchedMovieUrls: Set<String>,
        val watchedSeriesIds: Set<Int>,
        val searchHistory: List<String>,
        val introSkips: Map<Int, Long>,
        val followInbox: List<FollowAlert>,
        val activeContentSource: String?,
        val notices: List<AppNotice>,
        val lastBroadcastId: Long?,
    )

    /**
     * With ok false, the counts keep their zero defaults and message carries the reason.
     */
    data class FavImportSummary(
        val ok: Boolean,
        val added: Int = 0,
        val already: Int = 0,
        val missing: List<String> = emptyList(),
        val message: String = "",
    )

    internal data class NewItem(
        val at: Long,
        val name: String,
        val detail: String,
        val route: String,
    ) {
        /**
         * Joins with a spaced em dash only when detail has text, so a blank or whitespace-only
         * detail yields just the name; for example name "News", detail "HD" gives "News — HD".
         */
        fun label(): String = if (detail.isBlank()) name else "$name \u2014 $detail"
    }

    /**
     * uploadCode may be null while deviceId is always present.
     */
    data class PairingTarget(
        val deviceId: String,
        val uploadCode: String?,
    )

    private class PendingAutoSave(
        val host: String,
        val port: Int,
        val useHttps: Boolean,
        val username: String,
        val password: String,
        val name: String,
    )
}
