/*
 * Decides whether screen capture is allowed from the screen flags; checks run in order, so the
 * first matching rule decides.
 */
package com.example.iptv.player

/** Whether screen capture is allowed for the given screen state. */
fun captureAllowedOn(
    loaded: Boolean,
    updateRequired: Boolean,
    accessPinRequired: Boolean,
    activationShowing: Boolean,
    onboardingShowing: Boolean,
    loginShowing: Boolean,
    pairingShowing: Boolean,
    overlayShowing: Boolean,
    playerShowing: Boolean,
    mirroringRequested: Boolean,
): Boolean {
    // Loading, a required update or a PIN gate blocks capture before any screen is considered.
    if (!loaded || updateRequired || accessPinRequired) return false
    if (activationShowing) return true
    if (onboardingShowing) return false
    if (loginShowing) return true
    if (playerShowing && mirroringRequested) return true
    return pairingShowing && !overlayShowing
}

const val CAPTURE_SETTLE_FRAMES: Int = 2
