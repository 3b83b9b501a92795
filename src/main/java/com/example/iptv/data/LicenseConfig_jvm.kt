package com.example.iptv.data

import java.io.File

private fun idFile(): File {
    // Creates the directory on every call; mkdirs returning false when it already exists is
    // harmless.
    val dir = File(System.getProperty("user.home"), ".galraren")
    dir.mkdirs()
    return File(dir, "device.id")
}

private fun readIdFile(): String? =
    // Never throws; any failure reads as no stored id.
    runCatching { idFile().takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()

private fun writeIdFile(id: String) {
    // Best-effort; failures are ignored.
    runCatching { idFile().writeText(id) }
}

fun platformDeviceId(): String? =
    // Prefer the hardware id (stored once if no id file exists yet); otherwise the stored id, or a freshly minted one.
    DesktopHardwareId.read()?.also { if (readIdFile() == null) writeIdFile(it) } ?: (readIdFile() ?: ("jvm-" + generateDeviceId()).also { writeIdFile(it) })

/**
 * Resolves the device id. Without a hardware id the persisted or stored id is used
 * (minting one if needed). With a hardware id, that id is the device id and the first
 * persisted or stored id differing from it is reported as the legacy id.
 */
fun resolveDeviceIdentity(persistedId: String?): DeviceIdentity {
    val hardware = DesktopHardwareId.read()
    if (hardware == null) {
        val id = persistedId ?: readIdFile() ?: ("jvm-" + generateDeviceId()).also { writeIdFile(it) }
        return DeviceIdentity(id)
    }
    // Persisted id wins over the file id; an id equal to the hardware id is not reported as
    // legacy.
    val priorId = listOfNotNull(persistedId, readIdFile()).firstOrNull { it != hardware }
    if (priorId == null) {
        // The file is written only when empty, so a differing stored id is never overwritten here.
        if (readIdFile() == null) writeIdFile(hardware)
        return DeviceIdentity(hardware)
    }
    return DeviceIdentity(hardware, priorId)
}

fun onDeviceIdMigrated(oldId: String, newId: String) = writeIdFile(newId)

/** A fresh random device id: 32 hex digits. */
fun generateDeviceId(): String = java.util.UUID.randomUUID().toString().replace("-", "")

// Desktop has no keystore: the "secure" copies are plain files beside the saved state.
private fun secureFile(name: String): File = File(idFile().parentFile, name)

/** Records the device id the secure copies belong to. */
fun secureSeedDeviceId(deviceId: String) {
    if (deviceId.isNotBlank()) runCatching { secureFile("secure.id").writeText(deviceId) }
}

fun secureReadUploadCode(): String? =
    runCatching { secureFile("upload.code").takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()

fun secureWriteUploadCode(code: String) {
    runCatching { secureFile("upload.code").writeText(code) }
}
