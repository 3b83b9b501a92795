package com.example.iptv.player.ui

import androidx.compose.ui.focus.FocusRequester
import com.example.iptv.ui.components.requestWhenAttached

/**
 * Moves focus to the player's landing requester once it is attached. TV mode only.
 */
internal suspend fun requestLandingFocus(isTv: Boolean, landing: FocusRequester) {
    // Desktop mode leaves focus wherever it is; only TV mode moves it.
    if (isTv) landing.requestWhenAttached()
}
