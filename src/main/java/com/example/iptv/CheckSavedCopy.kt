package com.example.iptv

import androidx.compose.runtime.MutableState
import com.example.iptv.player.playsSavedCopyFor
import com.example.iptv.state.AppState

// Saved-copy offline playback: when playsSavedCopyFor says the saved copy
// applies, play the verified offline copy, falling back to the original URL and
// showing the missing-copy note when none is found; then mark the check done.
suspend fun checkSavedCopy(
    activeUrl: String?,
    state: AppState,
    savedCopyMissingMsg: String,
    engineUrl: MutableState<String?>,
    savedCopyNote: MutableState<String?>,
    savedCopyChecked: MutableState<Boolean>,
) {
    val url = activeUrl ?: return
    // This also returns when playsSavedCopyFor declines, so the checked flag stays false.
    if (!playsSavedCopyFor(url, engineUrl.value)) return
    val offline = state.verifiedOfflineCopyUrl(url)
    // A missing copy still plays, from the original URL, with the note shown.
    if (offline == null) savedCopyNote.value = savedCopyMissingMsg
    engineUrl.value = offline ?: url
    // Set last, after the engine URL is chosen.
    savedCopyChecked.value = true
}
