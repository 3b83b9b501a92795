package com.example.iptv.state

/** Kopieer een afspeellijst naar een ander apparaat: gebruik de upload-code van [target], of
 *  claim er een voor zijn device-id, en stuur [playlistId] daarna naar dat apparaat. De
 *  laad-indicator loopt via [AppState.copyToDeviceLoading]; lukt het niet om een code te
 *  vinden, dan komt de melding in [AppState.copyToDeviceStatus].
 */
suspend fun AppState.copyPlaylistToAnotherDevice(target: AppState.PairingTarget, playlistId: String) {
    copyToDeviceLoading = true
    // A code is claimed only when the target has none yet.
    val code = target.uploadCode ?: claimUploadCodeFor(target.deviceId)
    // The indicator is cleared before the null check, so the early return below cannot leave it
    // on.
    copyToDeviceLoading = false
    val resolved = code
        ?: run {
            copyToDeviceStatus = say("s_dp_code_lookup_failed")
            return
        }
    sendPlaylistToDevice(playlistId, target.deviceId, resolved)
}
