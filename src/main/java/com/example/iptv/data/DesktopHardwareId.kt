package com.example.iptv.data

import java.io.File
import java.security.MessageDigest

/**
 * Stable per-machine fingerprint for desktop builds. The OS's own machine
 * identifier is the input, salted and hashed, so the raw hardware ID is never
 * returned. IDs carry the `dsk-` prefix.
 */
object DesktopHardwareId {
    /** Prefix marking IDs derived on desktop. */
    const val PREFIX = "dsk-"

    /** Salt prepended to the raw machine ID before hashing. Changing it changes every derived ID. */
    private const val SALT = "galraren-desktop-device-id-v1"

    /**
     * An absent property yields an empty name, so neither flag is set and the Linux path is used.
     */
    private val osName: String = System.getProperty("os.name", "").lowercase()
    private val isMac = osName.contains("mac")
    private val isWindows = osName.startsWith("windows")

    fun isDerived(id: String?): Boolean = id?.startsWith(PREFIX) == true

    /**
     * Returns the `dsk-` ID, or null if the OS machine ID can't be obtained
     * or looks invalid.
     */
    fun read(): String? {
        // Lowercasing before hashing makes IDs that differ only in case hash the same.
        val raw = rawMachineId()?.trim()?.lowercase()?.ifEmpty { null } ?: return null
        // Reject obvious null/empty machine IDs that would hash to the same thing for every
        // broken install.
        if (raw.length < 8 || raw.all { it == '0' || it == '-' }) return null

        val digest = MessageDigest.getInstance("SHA-256")
            .digest((SALT + raw).toByteArray())
        val hex = StringBuilder()
        // Only the first 16 of 32 digest bytes are kept, giving 32 hex characters after the
        // prefix.
        for (i in 0 until 16) {
            val v = digest[i].toInt() and 0xff
            // Pads single-digit bytes so each byte is exactly two characters, e.g. 0x0a becomes
            // "0a".
            if (v < 0x10) hex.append('0')
            hex.append(Integer.toString(v, 16))
        }
        return "$PREFIX$hex"
    }

    private fun rawMachineId(): String? = when {
        isMac -> macPlatformUuid()
        isWindows -> windowsMachineGuid()
        else -> linuxMachineId()
    }

    private fun macPlatformUuid(): String? {
        val out = runCommand("ioreg", "-rd1", "-c", "IOPlatformExpertDevice") ?: return null
        val line = out.lineSequence().firstOrNull { "IOPlatformUUID" in it } ?: return null
        // Keeps the value after "=" with its surrounding quotes removed.
        return line.substringAfter("=", "").trim().trim('"').takeIf { it.isNotBlank() }
    }

    private fun windowsMachineGuid(): String? {
        val out = runCommand(
            "reg", "query",
            "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
            "/v", "MachineGuid", "/reg:64",
        ) ?: return null
        val line = out.lineSequence().firstOrNull { it.contains("MachineGuid", ignoreCase = true) } ?: return null
        // The GUID is the last whitespace-separated token; a bare type token means the value was
        // absent.
        return line.trim().split(Regex("\\s+")).lastOrNull()
            ?.takeIf { it.isNotBlank() && !it.equals("REG_SZ", ignoreCase = true) }
    }

    private fun linuxMachineId(): String? =
        readFirstLine("/etc/machine-id") ?: readFirstLine("/var/lib/dbus/machine-id")

    private fun readFirstLine(path: String): String? = runCatching {
        File(path).takeIf { it.isFile }?.readText()
            ?.lineSequence()?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Crash-safe process runner: never throws, kills the process on timeout. */
    private fun runCommand(vararg cmd: String, timeoutMs: Long = 4_000): String? = runCatching {
        val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Closing stdin stops a command that waits for input from hanging until the timeout.
        process.outputStream.close()
        // Daemon watchdog: if the command hangs, kill it instead of blocking forever.
        val watchdog = Thread {
            try {
                Thread.sleep(timeoutMs)
                process.destroyForcibly()
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true; start() }

        // Reads until the process closes its output, which also happens when the watchdog kills
        // it.
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        // Output is dropped on a non-zero exit, including a kill after timeout.
        val ok = process.waitFor() == 0
        watchdog.interrupt()
        output.takeIf { ok }
    }.getOrNull()
}
