/*
 * Adapts the repository's episodeUrl lookup into a plain Episode-to-String function, passing each
 * episode straight through.
 */
package com.example.iptv.ui.screens

import com.example.iptv.data.IptvRepository
import com.example.iptv.domain.Episode

internal class EpisodeUrlFunction(
    private val receiver: IptvRepository
) : Function1<Episode, String> {
    override fun invoke(episode: Episode): String {
        return receiver.episodeUrl(episode)
    }
}
