package com.example.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// A non-blocking "press back again to exit" toast.
// Clears itself and disarms the exit after 2s if the second press never comes.
suspend fun clearExitToastAfterDelay(exitToast: MutableState<String?>, exitArmed: MutableState<Boolean>) {
    // With no toast showing there is nothing to time out, so this returns at once.
    if (exitToast.value != null) {
        delay(2000)
        // Both clear together, so a press after the 2s counts as a first press again.
        exitToast.value = null; exitArmed.value = false
    }
}
