package com.example.iptv

import com.example.iptv.data.PendingDeepLink
import com.example.iptv.state.AppState
import com.example.iptv.state.Screen

/**
 * Opens a pending deep link from [PendingDeepLink] once a repository is loaded
 * and the app is no longer on the login screen.
 */
internal fun routeDeepLink(state: AppState) {
    val route = PendingDeepLink.route ?: return
    // Without a repository or while on login, the link stays pending for a later call.
    if (state.repository != null && state.screen !is Screen.Login) {
        // Cleared before opening so the same link is not routed twice.
        PendingDeepLink.route = null
        state.openRoute(route)
    }
}
