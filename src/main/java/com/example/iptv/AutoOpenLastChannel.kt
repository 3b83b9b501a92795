package com.example.iptv

import com.example.iptv.state.AppState

/**
 * Asks the app state to reopen the last watched channel; the state decides whether it applies.
 */
suspend fun autoOpenLastChannel(state: AppState) {
    // Any checks on whether to reopen live in the state.
    state.maybeAutoOpenLastChannel()
}
