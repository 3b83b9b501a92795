package com.example.iptv.data

import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * Random, unambiguous (no 0/O/1/I) 8-char upload code. Generated on the
 * device and registered with the server (see [registerDevice]); it serves
 * as the device's credential, so it is drawn from a secure source.
 */
internal fun generateUploadCode(): String {
    // There are 32 symbols, so 8 picks give 32^8 = 2^40 possible codes. Each pick uses
    // nextInt(32), which is uniform, so no symbol is favoured.
    val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val random = SecureRandom()
    return (1..8).map { chars[random.nextInt(chars.length)] }.joinToString("")
}

/**
 * The last 6 alphanumeric chars of the device id. Returns "" for any id
 * too short to derive one.
 */
internal fun shortIdOf(deviceId: String): String {
    // Only ASCII letters and digits are kept. For example, "ab-12:cd_34" becomes "ab12cd34", and
    // the last 6 are "12cd34". Case is kept as it was.
    val clean = deviceId.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
    return if (clean.length >= 6) clean.takeLast(6) else ""
}

/** True when a typed code looks like a device short-id (exactly 6 alphanumerics). */
internal fun isShortIdShaped(typed: String): Boolean =
    typed.length == 6 && typed.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }

/**
 * Register this device's id + upload code with the server. Returns true on
 * confirmed success; false on any failure (blank input, offline, malformed
 * response).
 */
suspend fun registerDevice(deviceId: String, uploadCode: String): Boolean {
    if (deviceId.isBlank() || uploadCode.isBlank()) return false
    /**
     * Every value goes through jsonEscape before it is put between quotes. Without that, a quote
     * or backslash in an id or code would break the hand-built JSON.
     */
    val body = """{"action":"deviceRegister","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}","uploadCode":"${jsonEscape(uploadCode)}"}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return false
    val parsed = runCatching { persistenceJson.decodeFromString<DeviceRegisterResponse>(text) }.getOrNull()
    return parsed?.registered == true
}

@Serializable
private data class ClaimCodeResponse(val ok: Boolean = false, val uploadCode: String? = null)

/**
 * Ask the server for an upload code for this device. Returns the server's
 * code on success, or null on any failure.
 *
 * [licenseKey] is sent (trimmed) only when it is not blank.
 */
suspend fun claimUploadCode(deviceId: String, licenseKey: String = ""): String? {
    if (deviceId.isBlank()) return null
    /**
     * The leading comma lets this part be appended straight after the deviceId field. When it is
     * empty, the object stays valid JSON.
     */
    val keyPart = if (licenseKey.isBlank()) ""
        else ",\"key\":\"${jsonEscape(licenseKey.trim())}\""
    val body = """{"action":"uploadCodeClaim","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}"$keyPart}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return null
    val parsed = runCatching { persistenceJson.decodeFromString<ClaimCodeResponse>(text) }.getOrNull()
    /**
     * A success reply with a missing or blank code is treated as a failure, so callers never
     * receive an empty code.
     */
    return if (parsed?.ok == true) parsed.uploadCode?.takeIf { it.isNotBlank() } else null
}

/**
 * uploadCode defaults to an empty string, not null. A reply without one therefore gives
 * RekeyResult an empty code.
 */
@Serializable
private data class RekeyResponse(
    val ok: Boolean = false,
    val status: String? = null,
    val newDeviceId: String? = null,
    val uploadCode: String = "",
)

/** Outcome of a [rekeyDevice] call. */
data class RekeyResult(val ok: Boolean, val uploadCode: String, val reached: Boolean = false)

/**
 * Move this device's server-side record from [oldDeviceId] to [newDeviceId],
 * proven by [uploadCode] and, when not blank, [licenseKey]. Blank or equal
 * device ids return a failed result without contacting the server. The third
 * result field is true only when the server gave a usable, non-rate-limited
 * answer.
 */
suspend fun rekeyDevice(
    oldDeviceId: String,
    newDeviceId: String,
    uploadCode: String,
    licenseKey: String = "",
): RekeyResult {
    /**
     * The record cannot be moved onto itself. Equal ids fail here, before any request is made.
     */
    if (oldDeviceId.isBlank() || newDeviceId.isBlank() || oldDeviceId == newDeviceId) return RekeyResult(false, "")
    val keyPart = if (licenseKey.isBlank()) "" else ",\"key\":\"${jsonEscape(licenseKey.trim())}\""
    /**
     * The new id is sent in the deviceId field, and the old one goes in oldDeviceId.
     */
    val body = """{"action":"rekeyDevice","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(newDeviceId)}","oldDeviceId":"${jsonEscape(oldDeviceId)}","uploadCode":"${jsonEscape(uploadCode)}"$keyPart}"""
    /**
     * With no reply, or (below) one that does not parse, the result is not reached. A caller
     * cannot tell these apart from a rate limit by this result alone.
     */
    val text = httpPostJson("https://api.worker.example/", body)
        ?: return RekeyResult(false, "", reached = false)
    val parsed = runCatching { persistenceJson.decodeFromString<RekeyResponse>(text) }.getOrNull()
        ?: return RekeyResult(false, "", reached = false)
    /**
     * A rate-limited reply is reported as failed and not reached, whatever its ok and uploadCode
     * fields say. Only a reply that parsed and was not rate-limited sets reached to true, even
     * when ok is false.
     */
    if (parsed.status == "rate_limited") return RekeyResult(false, "", reached = false)
    return RekeyResult(parsed.ok, parsed.uploadCode, reached = true)
}

/**
 * Add a public playlist to a device's list via the worker
 * (`playlistAddPublic`). Returns true on `{"ok":true}`.
 */
suspend fun addDevicePlaylistPublic(
    deviceId: String,
    uploadCode: String,
    name: String,
    url: String,
): Boolean {
    if (deviceId.isBlank() || uploadCode.isBlank() || name.isBlank() || url.isBlank()) return false
    val body = """{"action":"playlistAddPublic","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}","uploadCode":"${jsonEscape(uploadCode)}","name":"${jsonEscape(name)}","url":"${jsonEscape(url)}"}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return false
    // This is a plain substring test, not a parse. A reply counts as success only if it holds the
    // exact bytes "ok":true with no space around the colon.
    return text.contains("\"ok\":true")
}

/** Remove a pinned playlist from a device's list. The PIN is sent only when
 * not blank. Returns true on `{"ok":true}`. */
suspend fun removeDevicePlaylistPublic(
    deviceId: String,
    id: String,
    pin: String?,
    uploadCode: String,
): Boolean {
    // Only the two ids are checked here. A blank uploadCode is still sent to the server.
    if (deviceId.isBlank() || id.isBlank()) return false
    // The triple-quoted string here yields the text ,"pin":"...". It is appended after uploadCode,
    // and only when a PIN was given.
    val pinPart = if (pin.isNullOrBlank()) "" else ""","pin":"${jsonEscape(pin)}""""
    val body = """{"action":"playlistRemovePinned","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}","id":"${jsonEscape(id)}","uploadCode":"${jsonEscape(uploadCode)}"$pinPart}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return false
    return text.contains("\"ok\":true")
}

/**
 * Server-side copy of one playlist from a source device into a target device's
 * list. Returns true on `{"ok":true}`.
 */
suspend fun copyPlaylistPublic(
    sourceDeviceId: String,
    sourceUploadCode: String,
    playlistId: String,
    targetDeviceId: String,
    targetUploadCode: String,
): Boolean {
    // All five values are required. One blank value fails the call before any request is made.
    if (sourceDeviceId.isBlank() || sourceUploadCode.isBlank() || playlistId.isBlank() ||
        targetDeviceId.isBlank() || targetUploadCode.isBlank()
    ) return false
    val body = """{"action":"playlistCopyPublic","appId":"YOUR_APP_ID","sourceDeviceId":"${jsonEscape(sourceDeviceId)}","sourceUploadCode":"${jsonEscape(sourceUploadCode)}","playlistId":"${jsonEscape(playlistId)}","targetDeviceId":"${jsonEscape(targetDeviceId)}","targetUploadCode":"${jsonEscape(targetUploadCode)}"}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return false
    return text.contains("\"ok\":true")
}

@Serializable
private data class RotateCodeResponse(val ok: Boolean = false, val message: String = "")

/**
 * Outcome of rotating a device's upload code via the worker.
 * [ok]: the server accepted the rotation. [message]: the user-facing text
 * from the server, or a local failure line.
 */
data class RotateCodeResult(val ok: Boolean, val message: String)

/**
 * Rotate this device's upload code in one call. The server requires the
 * current [oldCode], so the caller must pass the code that is actually in force.
 */
suspend fun rotateUploadCode(deviceId: String, oldCode: String, newCode: String): RotateCodeResult {
    /**
     * newCode is not checked here. A blank new code is sent as-is, and it is up to the server to
     * accept or reject it.
     */
    if (deviceId.isBlank() || oldCode.isBlank()) {
        return RotateCodeResult(false, "Missing device ID or upload code.")
    }
    val body = """{"action":"uploadCodeRotate","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}","uploadCode":"${jsonEscape(oldCode)}","newUploadCode":"${jsonEscape(newCode)}"}"""
    val text = httpPostJson("https://api.worker.example/", body)
    /**
     * These local failure lines are shown in the same message field as the text the server sends
     * back.
     */
    if (text == null) return RotateCodeResult(false, "Couldn't reach the server.")
    val parsed = runCatching { persistenceJson.decodeFromString<RotateCodeResponse>(text) }.getOrNull()
        ?: return RotateCodeResult(false, "Unexpected response.")
    return RotateCodeResult(parsed.ok, parsed.message)
}

/**
 * Every field has a default, so a server entry that leaves out any key still decodes.
 */
@Serializable
data class DevicePlaylist(
    val id: String = "",
    val name: String = "",
    val order: Int = 0,
    val pinned: Boolean = false,
    val locked: Boolean = false,
    val hint: String = "",
    val updatedAt: Long = 0L,
)

/** Fetch a device's playlists; empty on blank id or any failure. */
suspend fun fetchDevicePlaylists(deviceId: String, uploadCode: String): List<DevicePlaylist> {
    /**
     * Only the id is checked. A blank uploadCode is sent as-is.
     */
    if (deviceId.isBlank()) return emptyList()
    val body = """{"action":"playlists","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}","uploadCode":"${jsonEscape(uploadCode)}"}"""
    val text = httpPostJson("https://api.worker.example/", body) ?: return emptyList()
    /**
     * A missing playlists key decodes to an empty list, just as a failed parse does. So an empty
     * result does not tell the caller which of these happened.
     */
    return runCatching { persistenceJson.decodeFromString<PlaylistsResponse>(text) }
        .getOrNull()?.playlists ?: emptyList()
}

/**
 * The id, PIN and code are not checked before the request. The body is built and sent even when
 * they are blank.
 */
suspend fun openDevicePlaylist(deviceId: String, id: String, pin: String?, uploadCode: String): PlaylistOpenResult {
    val pinPart = if (pin.isNullOrBlank()) "" else ""","pin":"${jsonEscape(pin)}""""
    val body = """{"action":"playlistOpen","appId":"YOUR_APP_ID","deviceId":"${jsonEscape(deviceId)}","id":"${jsonEscape(id)}","uploadCode":"${jsonEscape(uploadCode)}"$pinPart}"""
    val text = httpPostJson("https://api.worker.example/", body)
    return decodePlaylistOpen(text)
}

/**
 * This is split out from openDevicePlaylist so the decoding can be run on a fixed string. A null
 * text means there was no reply at all, the one case reported as not reached.
 */
internal fun decodePlaylistOpen(text: String?): PlaylistOpenResult {
    if (text == null) {
        return PlaylistOpenResult(false, "", "", false, "Couldn't reach the server.", reached = false)
    }
    val parsed = runCatching { persistenceJson.decodeFromString<PlaylistOpenResponse>(text) }.getOrNull()
        ?: return PlaylistOpenResult(false, "", "", false, "Unexpected response.")
    // A rate-limited reply is cut down to just the server's message. Name, url, categories and EPG
    // are dropped even if the server sent them, so nothing is opened from it.
    if (parsed.status == "rate_limited") {
        return PlaylistOpenResult(false, "", "", false, parsed.message)
    }
    return PlaylistOpenResult(
        ok = parsed.ok,
        name = parsed.name,
        url = parsed.url,
        locked = parsed.locked,
        message = parsed.message,
        hiddenLiveCategories = parsed.hiddenLiveCategories,
        epgUrl = parsed.epgUrl,
    )
}
