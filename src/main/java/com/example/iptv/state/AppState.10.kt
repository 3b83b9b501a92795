package com.example.iptv.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState(
    private val scope: CoroutineScope,
) {
    var deviceId: String
        private set

    var uploadCode: String
        private set

    // ── Device-to-Device Playlist Transfer ────────────────────────────────

    /**
     * Launches the QR scanner and passes the scanned text to the given callback.
     */
    internal var qrScanLauncher: (((String) -> Unit) -> Unit)? = null

    /**
     * Remove a playlist from a device, then reload the device's playlists.
     */
    fun removeDevicePlaylist(playlistId: String, pin: String? = null) {
        scope.launch {
            val ok = try {
                removeDevicePlaylistPublic(
                    deviceId = deviceId,
                    playlistId = playlistId,
                    pin = pin,
                    uploadCode = uploadCode,
                )
            } catch (_: Throwable) { false }
            if (!ok) {
                copyToDeviceStatus = "Couldn't remove that playlist."
                return@launch
            }
            // Immediately refresh the list; keep the current one if that fails
            val refreshed = try {
                fetchDevicePlaylists(deviceId, uploadCode)
            } catch (_: Throwable) { devicePlaylists }
            devicePlaylists = refreshed
        }
    }

    private fun say(key: String): String = com.example.iptv.i18n.translate(language, key)

    /**
     * Initiate playlist copying to another device by launching the QR scanner.
     */
    fun copyPlaylistToAnotherDevice(playlistId: String) {
        // Does nothing until a scanner has been installed.
        val launch = qrScanLauncher ?: return
        // Clears any old message before a new scan starts.
        copyToDeviceStatus = null
        launch { scanned -> handleScannedDevice(playlistId, scanned) }
    }

    suspend fun claimUploadCodeFor(targetDeviceId: String): String? = try {
        com.example.iptv.data.claimUploadCode(targetDeviceId)
    } catch (_: Throwable) {
        null
    }

    fun sendPlaylistToDevice(playlistId: String, targetDeviceId: String, targetUploadCode: String) {
        if (playlistId.isBlank()) return
        if (targetDeviceId.isBlank() || targetUploadCode.isBlank()) return
        // Ignores a second send while one is in flight, so taps can't launch duplicate copies.
        if (copyToDeviceLoading) return
        scope.launch {
            copyToDeviceLoading = true
            copyToDeviceStatus = null
            val ok = try {
                com.example.iptv.data.copyPlaylistPublic(
                    sourceDeviceId = deviceId,
                    sourceUploadCode = uploadCode,
                    playlistId = playlistId,
                    targetDeviceId = targetDeviceId.trim(),
                    targetUploadCode = targetUploadCode.trim(),
                )
            } catch (_: Throwable) {
                false
            }
            // Cleared on both success and failure, because any thrown error is folded into ok =
            // false above.
            copyToDeviceLoading = false
            copyToDeviceStatus = if (ok) say("s_dp_sent_ok") else say("s_dp_sent_failed")
        }
    }

    /** Pull the latest device playlists while pairing. */
    fun pollDevicePlaylistsForPairing() {
        // Skips polling while a login is in progress.
        if (loginState is LoginState.Loading) return
        scope.launch {
            val refreshed = try {
                fetchDevicePlaylists(deviceId, uploadCode)
            } catch (_: Throwable) {
                // A failed poll leaves the current list untouched; the next poll retries.
                return@launch
            }
            // Only growth in size counts as a new arrival and gets the loading indicator; an equal
            // or smaller list with different contents is swapped in silently.
            if (refreshed.size > devicePlaylists.size) {
                // A new playlist arrived via polling — show the sync indicator.
                playlistsLoading = true
                devicePlaylists = refreshed
                delay(600) // Brief visual indicator before showing the fetched state
                playlistsLoading = false
            } else if (refreshed != devicePlaylists) {
                devicePlaylists = refreshed
            }
        }
    }

    /**
     * Parse the QR / copied payload.
     * Accepts:
     *   iptv://playlists?d=<deviceId>&c=<uploadCode>   (QR)
     *   iptv://playlists?d=<deviceId>                  (manual paste)
     *   https://…?d=<deviceId>&c=<uploadCode>                      (URL paste)
     */
    fun parsePairingPayload(s: String): PairingTarget? {
        // Stops at & or #, so a trailing parameter or fragment isn't taken into the id.
        val devMatch = Regex("[?&]d=([^&#]+)").find(s)
        val devId = devMatch?.groupValues?.getOrNull(1)?.trim()
        val codeMatch = Regex("[?&]c=([^&#]+)").find(s)
        // A blank or missing code yields null, so a manual paste with only d= still parses.
        val code = codeMatch?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // The device id is mandatory; without it the payload isn't a pairing target at all.
        if (devId.isNullOrBlank()) return null
        return PairingTarget(deviceId = devId, uploadCode = code)
    }
}
