package com.example.iptv.state

/**
 * Applies "back" navigation to [this] state.
 * Returns `true` when the back press was consumed (screen changed), `false` when there's
 * nothing left to pop and the caller should handle it.
 */
internal fun AppState.popScreen(): Boolean = when (val s = screen) {
    // Back from the player restores the screen that opened it.
    is Screen.Player -> { screen = s.returnTo; true }
    // Detail screens return to whatever opened them.
    is Screen.MovieDetail -> { screen = s.returnTo; true }
    is Screen.SeriesDetail -> { screen = s.returnTo; true }
    // Leaving search results clears the query and the pending focus request.
    is Screen.SearchResults -> {
        // The query is cleared before leaving, so the return screen never sees a stale search.
        searchQuery = ""; pendingSearchFocus = false
        screen = s.returnTo; true
    }
    is Screen.ParentalControl -> { screen = Screen.Settings; true }
    is Screen.AgeCheck -> { screen = Screen.Settings; true }
    is Screen.HiddenContent -> { screen = Screen.Settings; true }
    is Screen.KidsMode -> { screen = Screen.Settings; true }
    is Screen.HomeContent -> { screen = Screen.Settings; true }
    is Screen.Downloads -> {
        // Downloads is opened from Home only in the Classic style. Otherwise Back returns to
        // Settings.
        screen = if (homeStyle == HomeStyle.Classic) Screen.Home else Screen.Settings; true
    }
    is Screen.Following -> { screen = Screen.Home; true }
    is Screen.WhatsNew -> { screen = Screen.Settings; true }
    is Screen.Favorites -> { screen = Screen.Home; true }
    is Screen.Reminders -> { screen = Screen.Settings; true }
    is Screen.DevicePlaylists -> { screen = Screen.Settings; true }
    is Screen.Guide -> {
        // The guideBackToHome flag only sends Back to Home under the Classic home style. In every
        // other case the Guide returns to LiveTv.
        screen = if (guideBackToHome && homeStyle == HomeStyle.Classic) Screen.Home else Screen.LiveTv
        // The flag is cleared on every exit, so a later Guide visit starts from LiveTv unless
        // something sets the flag again.
        guideBackToHome = false; true
    }
    is Screen.MultiView -> { screen = Screen.LiveTv; true }
    is Screen.LiveTv, is Screen.Movies, is Screen.SeriesBrowse, is Screen.Settings -> {
        // Returning false lets the caller handle Back. Outside Classic these screens are top level
        // with no Home to return to.
        if (homeStyle == HomeStyle.Classic) { screen = Screen.Home; true } else false
    }
    is Screen.Home -> false
    is Screen.Login -> false
}
