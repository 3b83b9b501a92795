package com.example.iptv.state

import androidx.compose.runtime.internal.StabilityInferred
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.ListCache
import com.example.iptv.data.M3uErrorKind
import com.example.iptv.data.M3uException
import com.example.iptv.data.M3uRepository
import com.example.iptv.data.OfflineOnlyRepository
import com.example.iptv.data.SavedCredentials
import com.example.iptv.data.XtreamApi
import com.example.iptv.data.XtreamAuthException
import com.example.iptv.data.XtreamRepository
import com.example.iptv.data.deriveXmltvUrl
import com.example.iptv.data.m3uSourceCanon
import com.example.iptv.data.normalizeM3uUrl
import com.example.iptv.data.xtreamSourceCanon
import com.example.iptv.domain.UserInfo
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.i18n.friendlyError
import com.example.iptv.i18n.translate
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class AppState(
    private val scope: CoroutineScope,
) {
    var allowedUsers: List<String> = emptyList()
        private set
    private var deviceId: String = ""
    private var uploadCode: String = ""

    /** Dispatcher the M3U download and parsing run on. */
    private var m3uDispatcher: CoroutineDispatcher =
        kotlinx.coroutines.Dispatchers.Default
    private val listCache: ListCache = createListCache()

    /** Downloads the M3U playlist at [link] and logs in with it. On failure the
     *  login error shows [refusedBy] when given, otherwise the failure itself. */
    private suspend fun runM3uLogin(
        link: String,
        name: String,
        hideUrl: Boolean,
        sourceKey: String,
        seedHiddenLiveCategories: List<String> = emptyList(),
        epgUrl: String = "",
        rememberLink: Boolean = false,
        refusedBy: XtreamAuthException? = null,
    ) {
        try {
            // A link that does not normalize becomes a BadUrl M3uException, which the catch below
            // turns into a login error.
            val target = normalizeM3uUrl(link) ?: throw M3uException(M3uErrorKind.BadUrl)
            val repo = withContext(m3uDispatcher) {
                val client = m3uClientFactory()
                // close() sits in finally so the client is released even when fetch throws.
                val playlist = try {
                    client.fetch(target)
                } finally {
                    client.close()
                }
                // Given EPG first, then the playlist's own, then one derived from the link.
                val effectiveEpg = epgUrl.ifBlank { playlist.epgUrl }.ifBlank { deriveXmltvUrl(target) }
                M3uRepository(name, playlist.entries, hideUrl, effectiveEpg)
            }
            // The filter is switched only after the playlist has downloaded and parsed, so a
            // failed download leaves the previous filter keys active.
            activateFilterFor(sourceKey, seedHiddenLiveCategories, m3uSourceCanon(target))
            finishM3uLogin(repo, name, if (rememberLink) target else null)
        } catch (t: Throwable) {
            // refusedBy takes precedence over the caught throwable, so the user sees why the
            // Xtream login was refused rather than why the M3U fallback failed.
            loginState = LoginState.Error(friendlyError(language, refusedBy ?: t))
        }
    }

    internal fun rememberM3uLink(link: String, profile: String) {
        lastM3uUrl = link
        lastM3uName = profile
        persist()
    }

    private fun finishM3uLogin(repo: M3uRepository, profile: String, rememberLink: String?) {
        urlHidden = repo.hideUrl
        // The cache wraps the repository first and the filter wraps the cache, so filtering
        // applies to cached data too.
        repository = wrapWithFilter(withCache(repo))
        val info = UserInfo(profile, "Active", null, false, 0, 1, null, emptyList())
        userInfo = info
        profileName = profile
        loginState = LoginState.Success(info)
        screen = Screen.Home
        if (rememberLink != null) rememberM3uLink(rememberLink, profile)
    }

    /** An empty allow-list admits every user. */
    fun isAllowed(username: String): Boolean =
        allowedUsers.isEmpty() || allowedUsers.any { it.equals(username.trim(), ignoreCase = true) }

    private fun finishLogin(
        api: XtreamApi,
        info: UserInfo,
        host: String,
        port: Int,
        useHttps: Boolean,
        username: String,
        password: String,
        profile: String,
        rememberMe: Boolean,
        demo: Boolean = false,
    ) {
        // Username is trimmed and lowercased so case or surrounding-space variants of one account
        // share the same filter key.
        activateFilterFor("xtream:${username.trim().lowercase()}", sourceCanon = xtreamSourceCanon(host, username, password))
        // No list cache for demo sessions.
        repository = wrapWithFilter(if (demo) XtreamRepository(api) else withCache(XtreamRepository(api)))
        urlHidden = false
        userInfo = info
        // profileName must be set before newCreds is built, because the saved credentials take the
        // resolved name, blank falling back to username.
        profileName = profile.ifBlank { username }
        loginState = LoginState.Success(info)
        screen = Screen.Home
        val newCreds = SavedCredentials(host, port, username, password, useHttps, profileName)

        if (demo) {
            // Demo session: credentials are not saved.
        } else if (rememberMe) {
            savedCredentials = newCreds
            // Any saved profile with the same username is removed before the new one is appended,
            // so a username appears at most once and the latest login moves to the end.
            profiles = profiles.filter { it.username != newCreds.username } + newCreds
            activeProfileUsername = newCreds.username
        } else {
            savedCredentials = null
        }
        persist()
        if (!demo) autoSaveXtreamPlaylist(host, port, useHttps, username, password, profileName)
    }

    // Saves the Xtream account as an m3u_plus playlist link in the background.
    // Without account-sync consent the request is kept in pendingAutoSave instead.
    private var pendingAutoSave: PendingAutoSave? = null

    private fun autoSaveXtreamPlaylist(
        host: String, port: Int, useHttps: Boolean,
        username: String, password: String, name: String,
    ) {
        if (demoMode) return
        // null (consent not yet given) is treated like false: the request is parked, and a later
        // park overwrites an earlier one.
        if (accountSyncConsent != true) {
            pendingAutoSave = PendingAutoSave(host, port, useHttps, username, password, name)
            return
        }
        val dId = deviceId
        // The name is trimmed and capped at 60 characters before the blank check, so a
        // whitespace-only name skips the save.
        val plName = name.trim().take(60)
        // Any missing piece makes the save a silent no-op; nothing is parked in that case.
        if (dId.isBlank() || uploadCode.isBlank() || plName.isBlank() || host.isBlank()) return
        val scheme = if (useHttps) "https" else "http"
        val payload =
            "$scheme://$host:$port/get.php?username=$username&password=$password&type=m3u_plus"
        scope.launch { runAutoSaveXtreamPlaylist(dId, this@AppState, plName, payload) }
    }

    // --- Offline mode ------------------------------------------------------
    /** True when saved credentials and a cached list exist, no activation is
     *  pending and the license is active or in trial. */
    fun canEnterOffline(): Boolean =
        savedCredentials != null
            && listCache.hasData()
            && !licenseActivationRequired
            && (licenseStatus == "active" || licenseStatus == "trial")

    /** Enters the app in offline mode from the saved account. */
    internal fun enterOfflineFromSaved() {
        val creds = savedCredentials ?: return
        setDemoSession(false)
        // Activate the account's filter keys, as finishLogin does.
        activateFilterFor(
            "xtream:${creds.username.trim().lowercase()}",
            sourceCanon = xtreamSourceCanon(creds.host, creds.username, creds.password),
        )
        val api = XtreamApi(
            XtreamCredentials(creds.host, creds.port, creds.username, creds.password, creds.useHttps),
        )
        repository = wrapWithFilter(withCache(XtreamRepository(api)))
        urlHidden = false
        userInfo = UserInfo(
            creds.username,
            "Offline",
            null,
            licenseStatus == "trial",
            0,
            0,
            null,
            emptyList(),
        )
        profileName = creds.profileName.ifBlank { creds.username }
        activeProfileUsername = creds.username
        isOffline = true
        // userInfo was assigned just above, so the non-null assertion holds.
        loginState = LoginState.Success(userInfo!!)
        screen = Screen.Home
    }

    /** Like canEnterOffline, without requiring saved credentials. */
    private fun canEnterOfflinePlaylist(): Boolean =
        listCache.hasData()
            && !licenseActivationRequired
            && (licenseStatus == "active" || licenseStatus == "trial")

    /** Enters offline mode for a saved playlist, backed only by the list cache. */
    private fun enterOfflinePlaylistFromSaved(id: String, name: String) {
        setDemoSession(false)
        activateFilterFor("pl:$id")
        repository = wrapWithFilter(withCache(OfflineOnlyRepository()))
        // Playlist sessions keep the URL hidden because there is no account host to show.
        urlHidden = true
        userInfo = UserInfo(
            name,
            "Offline",
            null,
            licenseStatus == "trial",
            0,
            0,
            null,
            emptyList(),
        )
        profileName = name
        isOffline = true
        loginState = LoginState.Success(userInfo!!)
        screen = Screen.Home
    }

    /** Status line with the age of the cached data, or null when there is none. */
    fun dataStatusLine(): String? {
        val at = dataUpdatedAt ?: return null
        // Clamped to zero so a cache time ahead of the local clock reads as "just now" instead of
        // a negative age.
        val secs = (currentUnixSeconds() - at).coerceAtLeast(0)
        val age = when {
            secs < 60 -> translate(language, "cache_just_now")
            else -> {
                val span = when {
                    // Integer division truncates: 7300 seconds gives "2h", and 172799 seconds
                    // gives "1d".
                    secs < 3600 -> "${secs / 60}m"
                    secs < 86400 -> "${secs / 3600}h"
                    else -> "${secs / 86400}d"
                }
                translate(language, "cache_updated_ago").replace("{0}", span)
            }
        }
        return "${translate(language, "cache_saved")} · $age"
    }

}
