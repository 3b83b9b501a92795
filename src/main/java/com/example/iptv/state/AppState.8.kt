package com.example.iptv.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.iptv.data.XtreamApi
import com.example.iptv.data.XtreamAuthException
import com.example.iptv.data.XtreamHttpRefusalException
import com.example.iptv.data.claimUploadCode
import com.example.iptv.data.generateUploadCode
import com.example.iptv.data.onDeviceIdMigrated
import com.example.iptv.data.registerDevice
import com.example.iptv.data.rekeyDevice
import com.example.iptv.data.retryTransport
import com.example.iptv.data.secureWriteUploadCode
import com.example.iptv.domain.UserInfo
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.i18n.friendlyError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hoisted UI state and the orchestration actions that act on it (sign-in, demo sign-in,
 * upload-code registration and device-id migration).
 */
class AppState(
    private val scope: CoroutineScope,
) {
    var deviceId: String
        private set

    /** Upload code paired with [deviceId]; blank until one is claimed, adopted or minted. */
    var uploadCode: String

    private var uploadCodeJob: Job? = null
    private var deviceIdMigrationJob: Job? = null
    private var pendingDeviceIdMigration: String? = null
    private var deviceIdMigrationUnresolved = false
    private var accountSyncPromptRequested by mutableStateOf(false)

    private val demoHost = "sample-host.example"

    /**
     * Makes sure this device has a verified upload code: registers the stored code, otherwise
     * claims one the server already holds for this device, otherwise mints and registers a new one.
     * Runs at most one job at a time and waits for a pending device-id migration first.
     */
    fun ensureUploadCode() {
        if (deviceId.isBlank() || uploadCodeVerified) return
        // Only one upload-code job runs at a time; a repeat call while one is active is ignored.
        if (uploadCodeJob?.isActive == true) return
        uploadCodeJob = scope.launch {
            // Waits for any in-flight device-id migration so registration runs against the id the
            // server will end up holding.
            deviceIdMigrationJob?.join()
            // Re-checked after the join because the migration itself may have adopted a code and
            // set the verified flag.
            if (uploadCodeVerified) return@launch
            // If the rekey never reached the server, registering now could pair the code with the
            // wrong id, so this pass gives up until the migration resolves.
            if (deviceIdMigrationUnresolved) return@launch
            if (uploadCode.isNotBlank()) {
                val ours = try {
                    registerDevice(deviceId, uploadCode)
                } catch (e: Throwable) {
                    false
                }
                // A false result or any exception means the stored code is not confirmed as ours,
                // so the server's own code is tried instead.
                if (ours) {
                    adoptUploadCode(uploadCode)
                } else {
                    repairUploadCode()
                }
                return@launch
            }
            val claimed = try {
                claimUploadCode(deviceId, licenseKey ?: "")
            } catch (e: Throwable) {
                null
            }
            if (claimed != null) {
                adoptUploadCode(claimed)
                return@launch
            }
            val minted = generateUploadCode()
            // The minted code is persisted before registering so a crash or failed call still
            // leaves the same code to retry with next time.
            uploadCode = minted
            persist()
            val registered = try {
                registerDevice(deviceId, minted)
            } catch (e: Throwable) {
                false
            }
            if (registered) {
                adoptUploadCode(minted)
            } else {
                repairUploadCode()
            }
        }
    }

    /**
     * Moves the server-side registration from [oldId] to [newId]. An unreachable server or a
     * failed call marks the migration unresolved; a reached-but-rejected rekey leaves state as is.
     */
    private suspend fun migrateDeviceId(oldId: String, newId: String) {
        if (uploadCode.isBlank()) return
        val res = try {
            rekeyDevice(oldId, newId, uploadCode, licenseKey ?: "")
        } catch (e: Throwable) {
            deviceIdMigrationUnresolved = true
            return
        }
        if (!res.reached) {
            deviceIdMigrationUnresolved = true
            return
        }
        // A reached-but-rejected rekey keeps the pending migration and does not mark it
        // unresolved.
        if (!res.ok) return
        // The pending migration is cleared and persisted before the follow-up callback and
        // adoption run.
        pendingDeviceIdMigration = null
        persist()
        onDeviceIdMigrated(oldId, newId)
        if (res.uploadCode.isNotBlank()) {
            adoptUploadCode(res.uploadCode)
        }
    }

    internal fun adoptUploadCode(code: String) {
        // A blank code is ignored so a blank server value never overwrites a stored code or marks
        // it verified.
        if (code.isBlank()) return
        uploadCode = code
        persist()
        secureWriteUploadCode(code)
        // The verified flag is set last, only after the code is stored in memory, persisted and
        // written securely.
        uploadCodeVerified = true
    }

    /** Falls back to whatever code the server already holds for this device, if any. */
    internal suspend fun repairUploadCode() {
        val claimed = try {
            claimUploadCode(deviceId, licenseKey ?: "")
        } catch (e: Throwable) {
            null
        }
        if (claimed != null) {
            adoptUploadCode(claimed)
        }
    }

    internal suspend fun authenticateWithRetry(api: XtreamApi): UserInfo =
        retryTransport(shouldRetry = { it !is XtreamAuthException && it !is XtreamHttpRefusalException }) {
            api.authenticate()
        }

    internal fun isServerRefusal(t: Throwable): Boolean =
        t is XtreamAuthException || t is XtreamHttpRefusalException

    fun loginDemo() {
        // A second tap while a login is loading is ignored.
        if (loginState is LoginState.Loading) return
        // The demo flag is set before the request and cleared again if demo sign-in fails.
        setDemoSession(true)
        loginState = LoginState.Loading
        scope.launch {
            try {
                val api = XtreamApi(XtreamCredentials(demoHost, 443, "demo", "demo", true))
                val info = authenticateWithRetry(api)
                finishLogin(api, info, demoHost, 443, true, "demo", "demo", "Demo", false, true)
            } catch (t: Throwable) {
                setDemoSession(false)
                loginState = LoginState.Error(friendlyError(language, t))
            }
        }
    }

    fun login(
        host: String,
        port: Int,
        username: String,
        password: String,
        profile: String,
        useHttps: Boolean,
        rememberMe: Boolean,
    ) {
        if (loginState is LoginState.Loading) return
        setDemoSession(false)
        loginState = LoginState.Loading
        this.rememberMe = rememberMe
        scope.launch {
            try {
                val api = XtreamApi(XtreamCredentials(host, port, username, password, useHttps))
                val info = authenticateWithRetry(api)
                finishLogin(api, info, host, port, useHttps, username, password, profile, rememberMe, false)
            } catch (t: Throwable) {
                loginState = LoginState.Error(friendlyError(language, t))
            }
        }
    }
}
