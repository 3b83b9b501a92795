/*
 * Re-runs the license check, then clears the retrying flag once it returns.
 */
package com.example.iptv.ui.screens

import com.example.iptv.state.AppState

internal suspend fun recheckLicense(state: AppState, retrying: androidx.compose.runtime.MutableState<Boolean>) {
    state.checkLicense()
    retrying.value = false
}
