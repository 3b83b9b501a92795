package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.AppNotice
import com.example.iptv.data.LicenseResult
import com.example.iptv.data.NotificationKind
import com.example.iptv.data.adminNotice
import com.example.iptv.data.callLicense
import com.example.iptv.data.compareVersions
import com.example.iptv.data.fetchAccessGate
import com.example.iptv.data.isUsable
import com.example.iptv.data.noticeIsFresh
import com.example.iptv.data.showLocalNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState {
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private var lastBroadcastId: Long? = null
    private var allowedUsers: List<String> = emptyList()
    private var remoteServers: List<ServerEndpoint> = emptyList()
    private var deviceId: String = ""
    private var deviceIdMigrationJob: Job? = null
    private var deviceIdMigrationUnresolved = false
    private var licenseCheckedAt: Long? = null
    private var batchingNotices = false

    fun refreshAll() {
        repository?.invalidateAll()
        refreshToken++
        refreshing = true
        scope.launch { delay(8000); refreshing = false }
    }

    suspend fun checkAccess() {
        // The PIN gate is not enforced: access is always granted once the gate was fetched.
        val gate = fetchAccessGate()
        if (gate != null) {
            allowedUsers = gate.allowedUsers
            val incoming = gate.servers
                .map { ServerEndpoint(it.host.trim(), it.port, it.useHttps) }
                .filter { it.host.isNotBlank() }
            remoteServers = incoming
        }
        accessGateEnabled = false
        accessGranted = true
        accessPinRequired = false
        accessChecked = true
    }

    suspend fun checkLicense() {
        // Wait for any in-flight device id migration so the check reads the settled id.
        deviceIdMigrationJob?.join()
        if (deviceIdMigrationUnresolved) {
            applyOfflineGrace()
            licenseChecked = true
            return
        }
        // A stored key is validated; without one the device activates. The second
        // call is the plain activate handed to settleLicenseCheck as the recovery path.
        val keyPresent = !licenseKey.isNullOrBlank()
        val action = if (keyPresent) "validate" else "activate"
        val outcome = settleLicenseCheck(
            keyPresent = keyPresent,
            primary = {
                callLicense(
                    action = action,
                    deviceId = getDeviceId(),
                    licenseKey = licenseKey,
                    email = contactEmail,
                )
            },
            recoveryActivate = {
                callLicense(
                    action = "activate",
                    deviceId = getDeviceId(),
                    licenseKey = null,
                    email = contactEmail,
                )
            },
        )
        if (!outcome.keepKey) licenseKey = null
        licenseUnverified = outcome.unverified
        val result = outcome.answer
        if (result == null) {
            // No answer: stay in the offline grace state and mark the check as done
            // so there's no permanent spinner.
            applyOfflineGrace()
            licenseChecked = true
            return
        }
        applyLicense(result)
        refreshBrandIfNeeded()
        licenseCheckedAt = currentUnixSeconds()
        persist()
        licenseChecked = true
    }

    suspend fun submitLicenseKey(key: String): LicenseResult? {
        val result = callLicense(
            action = "activate",
            deviceId = deviceId,
            licenseKey = key,
            email = contactEmail
        ) ?: return null
        // Only a usable result may change the local licence state.
        if (!isUsable(result)) {
            return result
        }
        licenseKey = key.trim()
        applyLicense(result)
        refreshBrandIfNeeded()
        showActivation = false
        licenseCheckedAt = currentUnixSeconds()
        persist()
        return result
    }

    private fun applyLicense(result: LicenseResult) {
        licenseStatus = result.status
        licenseMessage = result.message.takeIf { it.isNotBlank() }
        licenseReason = result.reason.takeIf { it.isNotBlank() }
        trialDaysLeft = result.daysLeft
        // An empty brand_id does not overwrite the brand the client already holds.
        if (result.brandId.isNotBlank()) brandId = result.brandId
        licenseActivationRequired = !isUsable(result)
        // A blank min version never flags an update; otherwise an update is required
        // when this build is older than the published minimum.
        requiredVersion = result.minVersion
        updateUrl = result.updateUrl
        updateRequired = result.updateRequired ||
            (result.minVersion.isNotBlank() && compareVersions("1.0.35", result.minVersion) < 0)
        refreshStandingNotices(result)
        applyAdminNotice(result)
    }

    /**
     * Admin broadcast → inbox item plus local notification. The persisted
     * `lastBroadcastId` is a watermark: only a newer id is shown. On the first
     * observation the id is recorded and shown only while it is still fresh.
     */
    private fun applyAdminNotice(result: LicenseResult) {
        val id = result.noticeId
        if (id <= 0) return
        val known = lastBroadcastId
        if (known != null && known > 0L) {
            if (id <= known) return
            lastBroadcastId = id
            persist()
        } else {
            lastBroadcastId = id
            persist()
            if (!noticeIsFresh(id)) return
        }
        if (result.noticeTitle.isBlank() && result.noticeBody.isBlank()) return
        val title = result.noticeTitle.ifBlank { brandName ?: "Galraren" }
        pushNotice(adminNotice(id, title, result.noticeBody, currentUnixSeconds()))
        showLocalNotification(
            id = "galraren_admin_notice".hashCode(),
            title = title,
            body = result.noticeBody,
            kind = NotificationKind.Announcement,
            url = result.noticeUrl,
        )
    }

    /** Adds an item to the inbox and persists unless notices are being batched. */
    private fun pushNotice(n: AppNotice) {
        notices = com.example.iptv.data.pushNotice(notices, n)
        if (!batchingNotices) persist()
    }

    fun dismissNotice(id: String) {
        if (notices.none { it.id == id }) return
        notices = notices.filterNot { it.id == id }
        if (!batchingNotices) persist()
    }

    fun clearNotices() {
        if (notices.isEmpty()) return
        notices = emptyList()
        persist()
    }
}
