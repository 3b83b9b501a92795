/*
 * Opens the player for a Continue Watching entry, using the series' details to find the matching
 * episode and build that season as the playlist. If the details cannot be loaded or no episode
 * matches, playback starts from the saved URL with an empty playlist and index -1.
 */
package com.example.iptv.state

import com.example.iptv.data.IptvRepository
import com.example.iptv.data.WatchProgress

/** Open a Continue Watching entry in the player, with its season's episodes as the playlist when found. */
internal suspend fun AppState.resumeWatching(
    wp: WatchProgress,
    r: IptvRepository,
    sid: Int
) {
    var entries: List<PlaylistEntry> = emptyList()
    var idx = -1
    val details = runCatching { r.seriesDetails(sid) }.getOrNull()
    // A URL ending in "/4521.mkv" gives "4521"; a non-numeric tail gives null, which turns off the
    // id-based match below.
    val savedEpisodeId = wp.url.substringAfterLast('/')
        .substringBefore('.')
        .takeIf { it.toIntOrNull() != null }
    if (details != null) {
        loop@ for ((_, eps) in details.seasons) {
            // An exact URL match is preferred; the episode id match is only tried when no URL in
            // this season matches.
            val i = eps.indexOfFirst { r.episodeUrl(it) == wp.url }
                .takeIf { it >= 0 }
                ?: eps.indexOfFirst { savedEpisodeId != null && it.id == savedEpisodeId }
            if (i >= 0) {
                entries = seasonPlaylist(details.series.name, details.series.cover, eps) { e -> r.episodeUrl(e) }
                idx = i
                // The first season containing a match wins.
                break@loop
            }
        }
    }
    screen = Screen.Player(
        streamUrl = entries.getOrNull(idx)?.streamUrl ?: wp.url,
        title = wp.title,
        subtitle = wp.subtitle,
        returnTo = Screen.Home,
        startPositionMs = wp.positionMs,
        posterUrl = wp.posterUrl,
        playlist = entries,
        playlistIndex = idx,
        seriesId = sid
    )
}
