/*
 * Fetches the full live channel list and, if the player still shows the same live stream, gives it
 * that list and the stream's index as its playlist.
 */
package com.example.iptv.state

import com.example.iptv.data.IptvRepository

internal suspend fun upgradeLivePlayerToAllChannels(
    repository: IptvRepository,
    appState: AppState,
    streamId: Int?,
    url: String,
) {
    val channels = runCatching { repository.liveStreams(null) }.getOrNull() ?: return
    if (channels.size <= 1) return
    val full = appState.liveChannelPlaylist(channels)
    // The stream id is tried first, then the url; if neither matches, the screen is left
    // unchanged.
    var index = if (streamId != null) channels.indexOfFirst { it.streamId == streamId } else -1
    if (index < 0) index = full.indexOfFirst { it.streamUrl == url }
    if (index < 0) return
    val cur = appState.screen
    // The fetch suspends, so the screen may have changed meanwhile.
    if (cur is Screen.Player && cur.isLive && cur.streamUrl == url) {
        appState.screen = cur.copy(playlist = full, playlistIndex = index)
    }
}
