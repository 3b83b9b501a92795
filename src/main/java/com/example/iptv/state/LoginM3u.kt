package com.example.iptv.state

import com.example.iptv.data.AccountRefusal
import com.example.iptv.data.M3uRoute
import com.example.iptv.data.XtreamApi
import com.example.iptv.data.XtreamAuthException
import com.example.iptv.data.m3uLoginRoute
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.i18n.friendlyError
import java.util.concurrent.CancellationException

/**
 * Signs in with an M3U link. A link that carries Xtream credentials is first tried as an
 * Xtream login; otherwise, or when that attempt doesn't succeed, the link is loaded as a playlist.
 *
 * @param rememberMe whether the login should be remembered.
 * @param hideUrl whether the link itself must stay hidden; a hidden link is never remembered.
 */
suspend fun AppState.signInM3u(
    link: String,
    name: String,
    rememberMe: Boolean,
    hideUrl: Boolean,
) {
    val route = m3uLoginRoute(link)
    // Set only when Xtream authentication refused the account as NotAccepted; handed on to
    // the playlist login below.
    var pendingXtream: XtreamAuthException? = null
    if (route is M3uRoute.Xtream) {
        try {
            val api = XtreamApi(
                XtreamCredentials(
                    host = route.host,
                    port = route.port,
                    username = route.username,
                    password = route.password,
                    useHttps = route.useHttps,
                )
            )
            // A single attempt with no retry, unlike the plain Xtream login.
            val info = api.authenticate()
            finishLogin(
                api, info,
                route.host, route.port, route.useHttps, route.username,
                route.password, name, rememberMe,
            )
            // Runs only after finishLogin returns without throwing. A hidden link is never stored,
            // even with rememberMe.
            if (rememberMe && !hideUrl) rememberM3uLink(link, name)
            return
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch below, so cancellation stops the login instead
            // of falling through to the playlist load.
            throw e
        } catch (e: XtreamAuthException) {
            // Only a NotAccepted refusal goes on to the playlist login; any other refusal
            // is shown as an error.
            val reason = e.reason()
            if (reason != AccountRefusal.NotAccepted) {
                loginState = LoginState.Error(friendlyError(language, e))
                return
            }
            pendingXtream = e
        } catch (e: Throwable) {
            // Other failures fall through to loading the link as a playlist.
        }
    }

    // Reached for a non-Xtream link, a NotAccepted refusal, or any non-refusal failure of the
    // Xtream attempt. The remember flag uses the same rule, so hidden links stay unsaved here too.
    runM3uLogin(
        link, name, hideUrl,
        m3uSourceKey(link),
        rememberLink = rememberMe && !hideUrl,
        refusedBy = pendingXtream,
    )
}
