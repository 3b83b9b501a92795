package com.example.iptv.state

/** Copy a playlist to another device: use the upload code of [target], or
 *  claim one for its device id, and then send [playlistId] to that device. The
 *  loading indicator runs through [AppState.copyToDeviceLoading]; if no code can be
 *  found, the message goes into [AppState.copyToDeviceStatus].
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
