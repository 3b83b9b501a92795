/*
 * Destinations the app navigates between. Plain screens are data objects, while screens opened
 * from another screen are classes carrying their arguments and a returnTo Screen, which can hold
 * its own returnTo and so chain the way back.
 */
package com.example.iptv.state

import com.example.iptv.domain.Movie

/** Every place the app can show; [popScreen] says where Back goes from each. */
sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object Settings : Screen
    data object LiveTv : Screen
    data object Movies : Screen
    data object Favorites : Screen
    data object WhatsNew : Screen
    data object Downloads : Screen
    data object Following : Screen
    data object Reminders : Screen
    data object DevicePlaylists : Screen
    data object Guide : Screen
    data object MultiView : Screen
    data object ParentalControl : Screen
    data object AgeCheck : Screen
    data object HiddenContent : Screen
    data object KidsMode : Screen
    data object HomeContent : Screen
    /** Built with empty parentheses; every instance is equal to every other. */
    class SeriesBrowse : Screen {
        /**
         * Equality by type, paired with a hash taken from the class, keeps equals and hashCode
         * consistent, so any two SeriesBrowse instances match when screens are compared.
         */
        override fun equals(other: Any?) = other is SeriesBrowse
        override fun hashCode() = SeriesBrowse::class.hashCode()
    }
    data class SearchResults(val returnTo: Screen) : Screen
    data class MovieDetail(val movie: Movie, val returnTo: Screen) : Screen
    data class SeriesDetail(val seriesId: Int, val name: String, val cover: String?, val returnTo: Screen) : Screen
    /**
     * The defaults describe a single item: no playlist, playlistIndex -1, start position 0 and not
     * live.
     */
    data class Player(
        val streamUrl: String,
        val title: String,
        val subtitle: String = "",
        val returnTo: Screen,
        val isLive: Boolean = false,
        val startPositionMs: Long = 0L,
        val posterUrl: String? = null,
        val playlist: List<PlaylistEntry> = emptyList(),
        val playlistIndex: Int = -1,
        val seriesId: Int? = null,
    ) : Screen
}
