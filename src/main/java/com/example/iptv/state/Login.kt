package com.example.iptv.state

import com.example.iptv.data.XtreamApi
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.i18n.friendlyError
import java.util.concurrent.CancellationException

/**
 * Signs in to an Xtream Codes account. Only allowed accounts get through to [finishLogin];
 * on failure the saved profile may be entered offline, otherwise the error is shown.
 */
suspend fun AppState.signInXtream(
    host: String,
    port: Int,
    username: String,
    password: String,
    useHttps: Boolean,
    profile: String,
    rememberMe: Boolean,
) {
    try {
        val api = XtreamApi(XtreamCredentials(host, port, username, password, useHttps = useHttps))
        val info = authenticateWithRetry(api)
        // The server is contacted before the allow check, so a disallowed account still
        // authenticates once.
        if (isAllowed(username)) {
            finishLogin(api, info, host, port, useHttps, username, password, profile, rememberMe)
        } else {
            loginState = LoginState.Error("This account isn't authorized to use this app.")
        }
    } catch (e: CancellationException) {
        // A cancelled sign-in stops here; it is neither an error nor a reason to go offline.
        throw e
    } catch (throwable: Throwable) {
        // A failure that isn't a server refusal, while [canEnterOffline] holds, enters offline
        // with the saved profile if it belongs to the same user. Anything else shows the error.
        if (!isServerRefusal(throwable) && canEnterOffline()) {
            val saved = savedCredentials
            // With no saved profile, the nullable equals compares null with a string and yields
            // false. Only the typed name is trimmed.
            if (saved?.username.equals(username.trim(), ignoreCase = true)) {
                enterOfflineFromSaved()
                return
            }
        }
        // Also reached after a failure that qualifies for offline entry when the saved user
        // differs.
        loginState = LoginState.Error(friendlyError(language, throwable))
    }
}
