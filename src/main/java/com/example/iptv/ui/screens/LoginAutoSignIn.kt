/*
 * Logs in with saved server credentials only when they exist and login is idle; otherwise, even
 * when credentials exist but login is busy, it tries the saved M3U and saved playlist auto-opens.
 */
package com.example.iptv.ui.screens

import com.example.iptv.data.SavedCredentials
import com.example.iptv.state.AppState
import com.example.iptv.state.LoginState

internal fun loginAutoSignIn(saved: SavedCredentials?, state: AppState) {
    if (saved != null && state.loginState is LoginState.Idle) {
        state.login(
            saved.host, saved.port,
            saved.username, saved.password,
            saved.profileName,
            saved.useHttps,
            true,
        )
    } else {
        state.maybeAutoSignInSavedM3u()
        state.maybeAutoOpenSavedPlaylist()
    }
}
