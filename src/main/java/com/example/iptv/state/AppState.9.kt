package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.iptv.data.DevicePlaylist
import com.example.iptv.data.M3uClient
import com.example.iptv.data.M3uErrorKind
import com.example.iptv.data.XtreamApi
import com.example.iptv.data.fetchDevicePlaylists
import com.example.iptv.data.generateUploadCode
import com.example.iptv.data.normalizeM3uUrl
import com.example.iptv.data.registerDevice
import com.example.iptv.data.rotateUploadCode
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.i18n.friendlyError
import com.example.iptv.i18n.translate
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(
    private val scope: CoroutineScope,
) {

    // ── upload code ────────────────────────────────────────────────────
    // The "private code" proving this device is allowed to upload playlists.
    lateinit var deviceId: String
        private set
    lateinit var uploadCode: String
        private set

    // ── auth ────────────────────────────────────────────────────────────
    /**
     * Tries each subscriber server in turn. A server refusal wins over a
     * plain connection error when building the final message; without a
     * refusal, a remembered login may fall back to offline mode.
     */
    fun loginAuto(username: String, password: String, profile: String, rememberMe: Boolean) {
        // Ignores a second tap while a login is in flight; loginState is set to Loading before the
        // coroutine starts, so a repeat call returns here.
        if (loginState is LoginState.Loading) return
        loginState = LoginState.Loading
        this.rememberMe = rememberMe
        val user = username.trim()
        val pass = password.trim()
        scope.launch {
            if (!isAllowed(user)) {
                loginState = LoginState.Error("This account isn't authorized to use this app.")
                return@launch
            }
            var lastError: String? = null
            var refusal: String? = null
            for (server in subscriberServers()) {
                try {
                    val api = XtreamApi(
                        XtreamCredentials(server.host, server.port, user, pass, server.useHttps),
                    )
                    val info = api.authenticate()
                    finishLogin(
                        api, info, server.host, server.port, server.useHttps,
                        user, pass, profile, rememberMe,
                    )
                    return@launch
                } catch (t: Throwable) {
                    val message = friendlyError(language, t)
                    // A refusal overwrites any earlier refusal, and a connection error only ever
                    // updates lastError, so the final message prefers why a server said no.
                    if (isServerRefusal(t)) refusal = message else lastError = message
                }
            }
            // Offline fallback happens only when no server refused the credentials, so a rejected
            // password never opens saved data offline.
            if (refusal == null && rememberMe && canEnterOffline()) {
                enterOfflineFromSaved()
                return@launch
            }
            loginState = LoginState.Error(
                (refusal ?: lastError)?.let { "Couldn't sign in: $it" }
                    ?: "Couldn't sign in. Check your username and password.",
            )
        }
    }

    // ── M3U / playlist source ────────────────────────────────────────────
    internal var m3uDispatcher: CoroutineDispatcher = Dispatchers.IO
    internal var m3uClientFactory: () -> M3uClient = { M3uClient() }

    private var m3uAutoSignInConsumed = false

    fun loginM3u(url: String, profile: String, rememberMe: Boolean, hideUrl: Boolean = false) {
        if (loginState is LoginState.Loading) return
        // Demo mode is switched off before validation, so it is cleared even when the URL turns
        // out to be bad.
        setDemoSession(false)
        val name = profile.trim().ifBlank { "M3U Playlist" }
        val link = normalizeM3uUrl(url)
        // A URL that normalizeM3uUrl rejects fails right away, without entering Loading or
        // launching any work.
        if (link == null) {
            loginState = LoginState.Error(translate(language, M3uErrorKind.BadUrl.stringKey))
            return
        }
        loginState = LoginState.Loading
        this.rememberMe = rememberMe
        scope.launch {
            try {
                // The playlist download runs on m3uDispatcher, Dispatchers.IO unless replaced; the
                // state update after it returns to the scope's own context.
                val playlist = withContext(m3uDispatcher) { m3uClientFactory().load(link) }
                finishM3uLogin(link, name, playlist, rememberMe, hideUrl)
            } catch (t: Throwable) {
                loginState = LoginState.Error(friendlyError(language, t))
            }
        }
    }

    /** Signs in once per launch with the last M3U source, when nothing else is saved. */
    fun maybeAutoSignInSavedM3u() {
        if (loginState !is LoginState.Idle) return
        if (savedCredentials != null) return
        if (m3uAutoSignInConsumed) return
        val link = lastM3uUrl ?: return
        // Marked consumed before calling loginM3u, so a failed auto sign-in is not retried again
        // during this launch.
        m3uAutoSignInConsumed = true
        loginM3u(link, lastM3uName, true)
    }

    var devicePlaylists by mutableStateOf<List<DevicePlaylist>>(emptyList())
    var playlistsLoading by mutableStateOf(false)
    var uploadCodeRotating by mutableStateOf(false)
    var uploadCodeRotateMessage by mutableStateOf<String?>(null)

    fun regenerateUploadCode() {
        // Also guards against double rotation: uploadCodeRotating stays true until the server
        // answers.
        if (uploadCodeRotating || deviceId.isBlank() || uploadCode.isBlank()) return
        if (!uploadCodeVerified) {
            uploadCodeRotateMessage = "Still checking this device with the server \u2014 try again in a moment."
            return
        }
        uploadCodeRotating = true
        uploadCodeRotateMessage = null
        scope.launch {
            val newCode = generateUploadCode()
            // The current code is sent with the new one; only an ok answer makes this device adopt
            // newCode, otherwise the old code stays in use.
            val res = rotateUploadCode(deviceId, uploadCode, newCode)
            if (res.ok) {
                adoptUploadCode(newCode)
                uploadCodeRotateMessage = "New upload code generated."
            } else {
                // A blank server message is replaced with a generic one, so the user always sees
                // some reason.
                uploadCodeRotateMessage = res.message.ifBlank { "Couldn't change the code." }
            }
            uploadCodeRotating = false
        }
    }

    /**
     * Registers this device (repairing the upload code when the server doesn't
     * accept it), then fetches its playlists; a failed fetch yields an empty list.
     */
    fun loadDevicePlaylists() {
        playlistsLoading = true
        scope.launch {
            // Any registration exception counts as not registered and leads to a repair, not a
            // crash.
            val registered = try {
                registerDevice(deviceId, uploadCode)
            } catch (e: Throwable) {
                false
            }
            if (registered) adoptUploadCode(uploadCode) else repairUploadCode()
            devicePlaylists = try {
                // Reads uploadCode after the adopt or repair step, so the fetch uses whatever code
                // that step left in place.
                fetchDevicePlaylists(deviceId, uploadCode)
            } catch (e: Throwable) {
                // On failure, earlier playlists are replaced by an empty list rather than kept.
                emptyList()
            }
            playlistsLoading = false
        }
    }
}
