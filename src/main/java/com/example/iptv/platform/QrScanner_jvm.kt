package com.example.iptv.platform

// Desktop has no camera-based QR scanner, so the scanner is never offered.
val qrScannerSupported: Boolean = false

/**
 * Reports "no result" at once, so callers never wait on a scan.
 */
fun launchQrScan(onResult: (String?) -> Unit) {
    onResult(null)
}
