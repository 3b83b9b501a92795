package com.example.iptv.data

/**
 * Asks the licence server to "activate" or "validate" this device. [licenseKey] and
 * [contactEmail] are sent (trimmed) only when not blank. Null when there is no reply or it
 * cannot be read.
 */
suspend fun callLicense(
    action: String,
    deviceId: String,
    licenseKey: String?,
    contactEmail: String?,
): LicenseResult? {
    // Each optional part carries its own leading comma, so an omitted field leaves the JSON valid.
    val keyPart = if (licenseKey.isNullOrBlank()) "" else ",\"key\":\"${jsonEscape(licenseKey.trim())}\""
    val emailPart = if (contactEmail.isNullOrBlank()) "" else ",\"email\":\"${jsonEscape(contactEmail.trim())}\""
    val body = """{"action":"${jsonEscape(action)}","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}"$keyPart$emailPart}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return null
    // Text that is not a LicenseResult, such as an HTML error page, yields null, just as no reply
    // does.
    return runCatching { persistenceJson.decodeFromString<LicenseResult>(text) }.getOrNull()
}

/** The brand's display name, accent and logo letter; null for a blank id or on any failure. */
suspend fun fetchBrandConfig(brandId: String): BrandConfig? {
    // No request is sent for a blank id.
    if (brandId.isBlank()) return null
    val body = """{"action":"brandConfig","appId":"YOUR_APP_ID","brandId":"${jsonEscape(brandId)}"}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return null
    return runCatching { persistenceJson.decodeFromString<BrandConfig>(text) }.getOrNull()
}
