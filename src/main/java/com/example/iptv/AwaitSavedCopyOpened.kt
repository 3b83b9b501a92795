package com.example.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.example.iptv.player.Player
import com.example.iptv.player.savedCopyOpened

import kotlinx.coroutines.flow.first

/**
 * Waits for the player to report whether the saved copy could be opened. If it
 * could not, the engine falls back to [activeUrl] and the failure note is shown.
 */
internal suspend fun awaitSavedCopyOpened(
    activeUrl: String,
    savedCopyFailedMsg: String,
    player: Player,
    engineUrlState: MutableState<String?>,
    savedCopyNoteState: MutableState<String?>,
) {
    // Suspends until the player reports a non-null result; null means the open attempt is still
    // undecided.
    val opened =
        snapshotFlow { savedCopyOpened(player.state.value) }
            .first(::isResultPresent)
    // Anything other than true falls back to the live URL, so the note appears only after a
    // definite failure.
    if (opened != true) {
        // Setting the engine URL back to the live address re-runs the caller's effect keyed on
        // that URL, so the player reopens on the live stream with no extra call here.
        engineUrlState.value = activeUrl
        savedCopyNoteState.value = savedCopyFailedMsg
    }
}
