package com.example.iptv.state

import com.example.iptv.domain.Episode

/**
 * Subtitle used for an episode whose title is blank.
 */
internal const val UNTITLED_EPISODE_SUBTITLE = "Episode"

/**
 * Builds one playlist entry per episode, in the order of [episodes].
 */
fun seasonPlaylist(
    seriesName: String,
    seriesCover: String?,
    episodes: List<Episode>,
    urlOf: (Episode) -> String,
): List<PlaylistEntry> = episodes.map { ep ->
    PlaylistEntry(
        streamUrl = urlOf(ep),
        title = "$seriesName · S${ep.season} E${ep.episodeNum}",
        subtitle = ep.title.ifBlank { UNTITLED_EPISODE_SUBTITLE },
        posterUrl = ep.info?.movieImage?.takeIf { it.isNotBlank() } ?: seriesCover,
        season = ep.season,
        episodeNum = ep.episodeNum,
    )
}

/** The episode's own title, or null when it is blank or the placeholder subtitle. */
fun episodeTitleOf(entry: PlaylistEntry): String? =
    entry.subtitle.takeIf { it.isNotBlank() && it != UNTITLED_EPISODE_SUBTITLE }

/**
 * True for non-live series playback whose playlist index lies within the playlist.
 */
fun hasEpisodeList(target: Screen.Player): Boolean =
    !target.isLive && target.seriesId != null &&
        target.playlistIndex in 0 until target.playlist.size
