package com.example.iptv

import com.example.iptv.state.AppState
import com.example.iptv.state.Screen

// While Kids Mode is on, leaving the protected screens (settings, parental
// control, hidden content, kids mode, home content) drops the unlock, so
// opening them again asks for the PIN.
fun lockKidsMode(state: AppState) {
    // Outside Kids Mode the unlock flag is left untouched.
    if (state.kidsMode) {
        val screen = state.screen
        val inAdult = screen is Screen.Settings
            || screen is Screen.ParentalControl
            || screen is Screen.HiddenContent
            || screen is Screen.KidsMode
            || screen is Screen.HomeContent
        // Any screen not in this list counts as leaving, including moving between two
        // non-protected screens.
        if (!inAdult) state.kidsUnlocked = false
    }
}
