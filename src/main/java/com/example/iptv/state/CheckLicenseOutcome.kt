package com.example.iptv.state

import com.example.iptv.data.LicenseResult
import com.example.iptv.data.callLicense

/** Calls `callLicense` for [action] with this device's id, license key and contact e-mail. */
internal suspend fun AppState.checkLicenseOutcome(action: String): LicenseResult? =
    callLicense(action, deviceId, licenseKey, contactEmail)
