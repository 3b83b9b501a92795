package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Properties backed by mutableStateOf trigger recomposition when changed, while plain vars such as
 * deviceId, uploadCode and remoteServers are not observed by Compose.
 */
class AppState {
    var accessChecked by mutableStateOf(false)
    /**
     * Access starts granted before any check runs, so the gate stays open while accessChecked is
     * false.
     */
    var accessGranted by mutableStateOf(true)
    var accessPinRequired by mutableStateOf(false)
    var accessGateEnabled by mutableStateOf(false)

    /**
     * Not observable state; an empty list makes subscriberServers fall back to DEFAULT_SERVERS.
     */
    private var remoteServers: List<ServerEndpoint> = emptyList()

    var licenseChecked by mutableStateOf(false)
    var licenseStatus by mutableStateOf<String?>(null)
    var licenseMessage by mutableStateOf<String?>(null)
    var licenseReason by mutableStateOf<String?>(null)
    var licenseUnverified by mutableStateOf(false)
    var trialDaysLeft by mutableStateOf(0)
    var licenseActivationRequired by mutableStateOf(false)
    var showActivation by mutableStateOf(false)
    var licenseKey by mutableStateOf<String?>(null)
    var updateRequired by mutableStateOf(false)
    var updateUrl by mutableStateOf(BuildConfig.UPDATE_URL)
    var requiredVersion by mutableStateOf("")
    var brandId by mutableStateOf("galraren")
    var brandName by mutableStateOf<String?>(null)
    var brandLogoLetter by mutableStateOf<String?>(null)
    var brandAccent by mutableStateOf<String?>(null)
    var userAccent by mutableStateOf<String?>(null)

    /**
     * A null or blank brand name both fall back to the built-in name.
     */
    val appDisplayName: String get() = brandName?.takeIf { it.isNotBlank() } ?: "Galraren"

    val appLogoLetter: String get() = brandLogoLetter?.takeIf { it.isNotBlank() } ?: "S"
    // --- Shared upload state ---
    var deviceId: String = ""
    var uploadCode: String = ""
    var uploadCodeVerified by mutableStateOf(false)
        /**
         * Only this class can change verification, so outside code cannot mark a code verified.
         */
        private set
    /**
     * Takes a callback that receives the scanned text; null means no scanner is available.
     */
    var qrScanLauncher: (((String) -> Unit) -> Unit)? = null
    var appIconHook by mutableStateOf<AppIconHook?>(null)
    var appIconCurrent by mutableStateOf("Slate")

    // --- Copy-to-device state ---
    var copyToDeviceStatus by mutableStateOf<String?>(null)
    var copyToDeviceLoading by mutableStateOf(false)

    /**
     * Null and non-positive values both count as never checked.
     */
    private var licenseCheckedAt: Long? = null

    /** Whether no license check has run yet (neither a check timestamp nor a status). */
    val licenseNeverChecked: Boolean
        get() = (licenseCheckedAt ?: 0L) <= 0L && licenseStatus.isNullOrBlank()

    // Falls back to the built-in servers while no remote list is known.
    fun subscriberServers(): List<ServerEndpoint> = remoteServers.ifEmpty { DEFAULT_SERVERS }

    var demoMode by mutableStateOf(false)
        private set

    var accountSyncConsent by mutableStateOf<Boolean?>(null)
        private set
    var accountSyncPromptSnoozed by mutableStateOf(false)
        private set
    val accountSyncPromptRequested by mutableStateOf(false)
}
