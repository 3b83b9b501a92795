/*
 * Submits the license key via AppState and maps the result onto the checking, error and message
 * states.
 */
package com.example.iptv.ui.screens

import com.example.iptv.state.AppState

internal suspend fun submitLicense(
    state: AppState,
    key: androidx.compose.runtime.MutableState<String>,
    checking: androidx.compose.runtime.MutableState<Boolean>,
    isError: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    unreachableText: String,
    unverifiedKeyText: String,
    lapsedKeyText: String,
    invalidKeyText: String,
) {
    val result = state.submitLicenseKey(key.value)
    checking.value = false
    // An active or trial result matches no branch, leaving isError and message as they were.
    when {
        result == null -> {
            isError.value = true
            message.value = unreachableText
        }
        // أي حالة غير active أو trial تُعرض خطأً مع نص يناسب السبب.
        result.status != "active" && result.status != "trial" -> {
            isError.value = true
            // E.g. reason "expired" gives lapsedKeyText; another reason with a blank message gives
            // invalidKeyText.
            message.value =
                when (result.reason) {
                    "unverified" -> unverifiedKeyText
                    "expired" -> lapsedKeyText
                    else -> result.message.ifBlank { invalidKeyText }
                }
        }
    }
}
