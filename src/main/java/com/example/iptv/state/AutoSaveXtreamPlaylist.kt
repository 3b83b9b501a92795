package com.example.iptv.state

import com.example.iptv.data.addDevicePlaylistPublic
import com.example.iptv.data.fetchDevicePlaylists
import com.example.iptv.data.registerDevice

/** Quietly adds the just-detected Xtream to this device's saved playlists — best-effort (silent no-op
 *  on **any** failure), skipped if already saved by name, and never without the account's sync
 *  consent. */
internal suspend fun AppState.autoSaveXtreamPlaylist(dId: String, plName: String, url: String) {
    val list = try {
        // Register this device with the current upload code: adopt it when the registration
        // succeeds, otherwise repair it.
        if (!registerDevice(dId, uploadCode)) repairUploadCode() else adoptUploadCode(uploadCode)
        // A blank upload code after register/repair ends the save here, before any playlist call.
        val uCode = uploadCode.takeIf { it.isNotBlank() } ?: return
        // Get this device's current saved list; skip a silent add if an entry with this name
        // (ignoring case) already exists here.
        if (fetchDevicePlaylists(dId, uCode).any { it.name.equals(plName, true) }) return
        // Consent is checked only after the duplicate check, so an already-saved name returns
        // without reading consent.
        if (accountSyncConsent != true) return
        // Save the URL under the playlist's name, then reload the saved list.
        if (!addDevicePlaylistPublic(dId, uCode, plName, url)) return
        // Reloads after the add so the local list matches the server, including the new entry.
        fetchDevicePlaylists(dId, uCode)
    } catch (e: Throwable) {
        return   // any server/transport/unexpected error → silent no-op
    }
    try {
        // The local refresh is kept out of the first try so its failure is swallowed separately,
        // after the server save has succeeded.
        devicePlaylists = list
    } catch (e: Throwable) { /* saved server-side; best-effort local refresh only */ }
}
