package com.example.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clear the saved-copy status line 2.6s after it's shown.
suspend fun clearSavedCopyNoteAfterDelay(savedCopyNote: MutableState<String?>) {
    if (savedCopyNote.value != null) {
        // If the coroutine is cancelled during the wait, the note stays as it is.
        delay(2600)
        savedCopyNote.value = null
    }
}
