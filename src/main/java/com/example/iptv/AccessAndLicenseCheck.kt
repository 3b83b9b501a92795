/*
 * Suspends through the access check, then the license check, on the state.
 */
package com.example.iptv

import com.example.iptv.state.AppState

internal suspend fun accessAndLicenseCheck(state: AppState) {
    state.checkAccess()
    state.checkLicense()
}
