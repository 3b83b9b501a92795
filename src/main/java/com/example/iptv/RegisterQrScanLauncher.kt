package com.example.iptv

import com.example.iptv.state.AppState

// Publishes the `(onResult) -> Unit` QR scan launcher on the app state.
fun registerQrScanLauncher(state: AppState, onScanQr: (((String) -> Unit) -> Unit)?) {
    // Passing null clears the launcher, so no QR scan is offered.
    state.qrScanLauncher = onScanQr
}
