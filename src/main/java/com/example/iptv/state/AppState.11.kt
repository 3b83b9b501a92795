package com.example.iptv.state

import com.example.iptv.data.DevicePlaylist
import com.example.iptv.data.XtreamApi
import com.example.iptv.data.openDevicePlaylist
import com.example.iptv.data.parseXtreamGetPhp
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.i18n.friendlyError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState {
    private val scope: CoroutineScope
    var deviceId: String
        private set
    var uploadCode: String
        private set

    /**
     * Open a code-shared device playlist by id. If the resolved URL is an Xtream
     * get.php link, log in through the Xtream API; otherwise load it as an M3U
     * playlist. When [rememberMe] is on, the entry is saved so it can be opened
     * again automatically.
     */
    fun openDevicePlaylist(item: DevicePlaylist, pin: String?, rememberMe: Boolean) {
        // A second tap while a login is in flight is ignored, so only one open runs at a time.
        if (loginState is LoginState.Loading) return
        loginState = LoginState.Loading
        setRememberMe(rememberMe)
        scope.launch {
            // Retry with a growing delay while the backend can't be reached.
            var res = openDevicePlaylist(deviceId, item.id, pin, uploadCode)
            var attempt = 1
            // Up to three calls in total, waiting 1.2 s then 2.4 s between them; a reply that
            // reached the backend but failed is not retried.
            while (!res.reached && attempt < 3) {
                kotlinx.coroutines.delay(1_200L * attempt)
                res = openDevicePlaylist(deviceId, item.id, pin, uploadCode)
                attempt++
            }
            if (!res.ok || res.url.isBlank()) {
                // Backend unreachable with remember-me on: fall back to the locally saved
                // playlist instead of showing an error.
                if (!res.reached && rememberMe && item.id == lastDevicePlaylistId && canEnterOfflinePlaylist()) {
                    enterOfflinePlaylistFromSaved(item.id, lastDevicePlaylistName.ifBlank { item.name })
                } else {
                    loginState = LoginState.Error(res.message.ifBlank { "Couldn't open the playlist." })
                }
                return@launch
            }
            if (rememberMe) {
                lastDevicePlaylistId = item.id
                lastDevicePlaylistName = res.name.ifBlank { item.name }
                lastDevicePlaylistPin = pin
            } else {
                lastDevicePlaylistId = null
                lastDevicePlaylistName = ""
                lastDevicePlaylistPin = null
            }
            // Saved before the login itself starts, so the remember-me choice sticks even if the
            // Xtream or M3U login then fails.
            persist()
            val xt = parseXtreamGetPhp(res.url)
            if (xt != null) {
                try {
                    val creds = XtreamCredentials(xt.host, xt.port, xt.username, xt.password, xt.useHttps)
                    val api = XtreamApi(creds)
                    val info = api.authenticate()
                    // The Xtream login is not stored as credentials; reopening goes through the
                    // saved device playlist instead.
                    finishLogin(api, info, xt.host, xt.port, xt.useHttps, xt.username, xt.password, res.name.ifBlank { item.name }, remember = false)
                    setUrlHidden(true)
                } catch (e: Throwable) {
                    loginState = LoginState.Error(friendlyError(language, e))
                }
            } else {
                runM3uLogin(res.url, res.name.ifBlank { item.name }, remember = true, sourceId = "pl:${item.id}", hiddenLiveCategories = res.hiddenLiveCategories, epgUrl = res.epgUrl)
            }
        }
    }

    /**
     * Auto-open the remembered device playlist. Only runs when idle and no saved
     * credentials exist.
     */
    fun maybeAutoOpenSavedPlaylist() {
        // Saved credentials take priority, so an auto-open from a device playlist never competes
        // with them.
        if (loginState !is LoginState.Idle) return
        if (savedCredentials != null) return
        val id = lastDevicePlaylistId ?: return
        openDevicePlaylist(DevicePlaylist(id, lastDevicePlaylistName), lastDevicePlaylistPin, rememberMe = true)
    }
}
