/*
 * Stores the icon hook; only a non-null hook updates the current icon.
 */
package com.example.iptv

import com.example.iptv.state.AppIconHook
import com.example.iptv.state.AppState

internal fun applyAppIcon(state: AppState, appIcon: AppIconHook?) {
    state.appIconHook = appIcon
    appIcon?.let { state.appIconCurrent = it.current }
}
