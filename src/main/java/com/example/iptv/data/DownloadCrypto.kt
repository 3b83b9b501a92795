package com.example.iptv.data

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encryption for offline downloads.
 *
 * Every download gets its own random AES-256 content key and CTR IV (CTR keeps
 * the encrypted file seekable). The content key is wrapped with AES-256-GCM
 * under a single master key and stored in a sidecar file.
 *
 * Master key storage:
 *  - macOS:   Keychain (`security` CLI), generic password
 *             service="galraren-download-master", account="galraren".
 *  - Linux:   libsecret (`secret-tool` CLI), service="galraren-download-master",
 *             account="galraren".
 *  - Otherwise, or when the keychain can't be used: `~/.galraren/galraren-dl.key`
 *             (raw 32 bytes, mode 0600).
 *
 * Sidecar format (binary):
 *   gcmIvLen(1) || gcmIv || wrapLen(2,BE) || wrappedContentKey || ctrIv(16)
 */
object DownloadCrypto {

    private const val CONTENT_KEY_BYTES = 32      // AES-256
    private const val MASTER_KEY_BYTES = 32       // AES-256
    private const val CTR_IV_BYTES = 16           // AES block size
    private const val GCM_TAG_BITS = 128

    // Per-OS keychain coordinates. The legacy service is only read, to carry an
    // older master key over to the current service.
    private const val KEYCHAIN_SERVICE = "galraren-download-master"
    private const val KEYCHAIN_ACCOUNT = "galraren"
    private const val LEGACY_KEYCHAIN_SERVICE = "galraren-dl-master"

    // ~/.galraren — holds the fallback master key files.
    private val stateDir: File by lazy {
        val home = System.getProperty("user.home") ?: "."
        File(home, ".galraren").apply { mkdirs() }
    }
    private val fallbackKeyFile: File by lazy { File(stateDir, "galraren-dl.key") }
    private val legacyKeyFile: File by lazy { File(stateDir, "dl.key") }

    /** A per-file content key and its CTR IV. */
    data class KeyMaterial(val contentKey: ByteArray, val ctrIv: ByteArray)

    /**
     * Create a NEW random content key, wrap it with the master key, and write
     * the sidecar to [sidecar]. Returns the raw key material for the bytes
     * about to be encrypted into the media file.
     */
    fun newContentKey(sidecar: File): KeyMaterial {
        val contentKey = ByteArray(CONTENT_KEY_BYTES).also { SecureRandom().nextBytes(it) }
        val ctrIv = ByteArray(CTR_IV_BYTES).also { SecureRandom().nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(masterKey(), "AES"))
        /**
         * GCM picks a fresh random IV at init, and it has to be stored because unwrap needs it.
         */
        val gcmIv = gcm.iv
        val wrapped = gcm.doFinal(contentKey)

        sidecar.parentFile?.mkdirs()
        FileOutputStream(sidecar).use { out ->
            out.write(gcmIv.size)
            out.write(gcmIv)
            // The wrapped length is written as a 2-byte big-endian value: a 32-byte key plus a
            // 16-byte tag gives 48, written as 0x00 0x30.
            out.write((wrapped.size ushr 8) and 0xFF)
            out.write(wrapped.size and 0xFF)
            out.write(wrapped)
            out.write(ctrIv)
        }
        return KeyMaterial(contentKey, ctrIv)
    }

    /**
     * Read a sidecar, unwrap its stored content key via the master key, and
     * return the raw material needed to (re)open/decrypt the media file.
     */
    fun unwrap(sidecar: File): KeyMaterial {
        val bytes = sidecar.readBytes()
        var i = 0
        // Lengths are read as unsigned bytes to match the writer. A truncated sidecar throws an
        // index or argument exception here.
        val gcmIvLen = bytes[i++].toInt() and 0xFF
        val gcmIv = bytes.copyOfRange(i, i + gcmIvLen); i += gcmIvLen
        val wrappedLen = ((bytes[i++].toInt() and 0xFF) shl 8) or (bytes[i++].toInt() and 0xFF)
        val wrapped = bytes.copyOfRange(i, i + wrappedLen); i += wrappedLen
        val ctrIv = bytes.copyOfRange(i, i + CTR_IV_BYTES)

        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(masterKey(), "AES"),
            GCMParameterSpec(GCM_TAG_BITS, gcmIv)
        )
        // If the sidecar was altered or the master key changed, the tag check fails and this
        // throws instead of returning a wrong key.
        val contentKey = gcm.doFinal(wrapped)
        return KeyMaterial(contentKey, ctrIv)
    }

    /** A CipherOutputStream that encrypts plaintext into wherever it writes. */
    fun encryptingStream(out: OutputStream, contentKey: ByteArray, ctrIv: ByteArray): CipherOutputStream {
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(contentKey, "AES"), IvParameterSpec(ctrIv))
        return CipherOutputStream(out, c)
    }

    /**
     * [encryptingStream] positioned at byte [offset] in the CTR keystream
     * (keystream block N covers bytes [N*16, N*16+16)).
     * offset <= 0 is equivalent to [encryptingStream].
     */
    fun encryptingStreamAt(out: OutputStream, contentKey: ByteArray, ctrIv: ByteArray, offset: Long): CipherOutputStream {
        if (offset <= 0L) return encryptingStream(out, contentKey, ctrIv)
        // A CTR keystream is the same in either mode, so the decrypt-mode cipher also encrypts
        // correctly from the offset.
        return CipherOutputStream(out, decryptCipherAt(contentKey, ctrIv, offset))
    }

    /**
     * A DECRYPT-mode CTR cipher positioned at byte [offset] in the content
     * keystream: block N is encrypted under `(ctrIv + N) mod 2^128` (big-endian),
     * and the offset within that block is burned.
     */
    fun decryptCipherAt(contentKey: ByteArray, ctrIv: ByteArray, offset: Long): Cipher {
        // Offset 37 gives block 2 and within 5: the counter starts at ctrIv + 2 and 5 keystream
        // bytes are skipped, so byte 37 lines up with position 37 of a stream started at offset 0.
        val block = offset / CTR_IV_BYTES
        val within = (offset % CTR_IV_BYTES).toInt()
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(contentKey, "AES"),
            IvParameterSpec(counterForBlock(ctrIv, block))
        )
        // CTR ciphers emit one output byte per input byte, so updating with `within` zeros
        // advances the keystream exactly that far with no buffered remainder.
        if (within > 0) c.update(ByteArray(within)) // burn the partial block's keystream
        return c
    }

    /** `(ctrIv + block) mod 2^128`, big-endian — see [decryptCipherAt]. */
    private fun counterForBlock(iv: ByteArray, block: Long): ByteArray {
        // Block 0 returns a copy, so the caller's IV array is never shared with the cipher.
        if (block == 0L) return iv.copyOf()
        var n = BigInteger(1, iv).add(BigInteger.valueOf(block))
        // The counter wraps at 2^128, so an IV of all 0xFF bytes plus block 1 becomes sixteen zero
        // bytes.
        val mod = BigInteger.ONE.shiftLeft(8 * CTR_IV_BYTES)
        n = n.mod(mod)
        // A result whose top bit is set comes back as 17 bytes with a leading zero, and a small
        // result comes back shorter than 16 bytes; both are normalised to exactly 16 bytes below.
        var bytes = n.toByteArray() // big-endian, may carry a leading 0x00 sign byte
        if (bytes.size > CTR_IV_BYTES) {
            bytes = bytes.copyOfRange(bytes.size - CTR_IV_BYTES, bytes.size)
        }
        return ByteArray(CTR_IV_BYTES).also {
            System.arraycopy(bytes, 0, it, CTR_IV_BYTES - bytes.size, bytes.size)
        }
    }

    // ── Master key ────────────────────────────────────────────────────────────

    @Volatile private var cachedMaster: ByteArray? = null
    private val masterLock = Any()

    private fun masterKey(): ByteArray {
        // This is double-checked locking. The field is volatile, so a key set inside the lock is
        // visible here without locking.
        cachedMaster?.let { return it }
        synchronized(masterLock) {
            cachedMaster?.let { return it }
            // A new key is only generated when no current or legacy key is readable. If the old
            // key can no longer be read, sidecars wrapped under it cannot be unwrapped; for the same
            // reason a new key that can be stored nowhere is refused.
            val key = readMaster() ?: ByteArray(MASTER_KEY_BYTES).also {
                SecureRandom().nextBytes(it)
                check(storeMaster(it)) { "download master key could not be stored" }
            }
            cachedMaster = key
            return key
        }
    }

    // ── Per-OS storage, with a file fallback on any failure ───────────────────

    private val isMac get() = (System.getProperty("os.name") ?: "").lowercase().contains("mac")
    /**
     * Any OS name containing "nix", "nux" or "aix" takes the secret-tool path too. If secret-tool
     * is absent, its runCatching yields null or false.
     */
    private val isLinux get() = (System.getProperty("os.name") ?: "").lowercase().let {
        it.contains("linux") || it.contains("nix") || it.contains("nux") || it.contains("aix")
    }

    private fun readMaster(): ByteArray? {
        currentMaster()?.let { return it }
        // A key found only under the legacy location is re-stored under the current one.
        legacyMaster()?.let { legacy -> storeMaster(legacy); return legacy }
        return null
    }

    private fun currentMaster(): ByteArray? = when {
        isMac   -> keychainReadMac(KEYCHAIN_SERVICE)
        isLinux -> secretToolRead(KEYCHAIN_SERVICE)
        else    -> null
    } ?: run {
        // Keychain unreachable or empty: per-OS file.
        fileRead(fallbackKeyFile)
    }

    private fun legacyMaster(): ByteArray? = when {
        isMac   -> keychainReadMac(LEGACY_KEYCHAIN_SERVICE)
        isLinux -> secretToolRead(LEGACY_KEYCHAIN_SERVICE)
        else    -> null
    } ?: fileRead(legacyKeyFile)

    private fun storeMaster(key: ByteArray): Boolean {
        val stored = when {
            isMac   -> keychainStoreMac(key)
            isLinux -> secretToolStore(key)
            else    -> false
        }
        // The file is written only when the keychain store reports failure or the OS is neither
        // macOS nor Linux.
        return stored || fileStore(key)
    }

    // ── macOS Keychain (security CLI) ─────────────────────────────────────────

    private fun keychainStoreMac(key: ByteArray): Boolean = runCatching {
        // -U updates the item in place if it already exists.
        val b64 = Base64.getEncoder().encodeToString(key)
        val p = ProcessBuilder("security", "-i").redirectErrorStream(true).start()
        // The command goes in on stdin (interactive mode), so the key stays off the argument list.
        p.outputStream.use {
            it.write("add-generic-password -a $KEYCHAIN_ACCOUNT -s $KEYCHAIN_SERVICE -w $b64 -U\n".toByteArray(Charsets.UTF_8))
        }
        // Output is drained before waitFor so a full pipe buffer cannot block the child process.
        p.inputStream.readBytes()
        // Interactive mode's exit status does not tell whether the command worked, so the key is
        // read back.
        p.waitFor() == 0 && keychainReadMac(KEYCHAIN_SERVICE)?.contentEquals(key) == true
    }.getOrDefault(false)

    private fun keychainReadMac(service: String): ByteArray? = runCatching {
        val p = ProcessBuilder(
            "security", "find-generic-password",
            "-a", KEYCHAIN_ACCOUNT, "-s", service, "-w",
        ).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        // stderr is drained separately here because it is not merged into stdout, so it cannot
        // fill up and block the process.
        p.errorStream.readBytes()
        if (p.waitFor() != 0) null else decodeMaster(out)
    }.getOrNull()

    // ── Linux Secret Service (secret-tool CLI) ────────────────────────────────

    private fun secretToolStore(key: ByteArray): Boolean = runCatching {
        val b64 = Base64.getEncoder().encodeToString(key)
        val p = ProcessBuilder(
            "secret-tool", "store", "--label=Galraren Download Key",
            "service", KEYCHAIN_SERVICE, "account", KEYCHAIN_ACCOUNT,
        ).redirectErrorStream(true).start()
        // The secret is passed on stdin and the stream is closed so secret-tool sees end of input.
        // This keeps the key off the argument list.
        p.outputStream.use { it.write(b64.toByteArray(Charsets.UTF_8)) }
        p.inputStream.readBytes()
        p.waitFor() == 0
    }.getOrDefault(false)

    private fun secretToolRead(service: String): ByteArray? = runCatching {
        val p = ProcessBuilder(
            "secret-tool", "lookup", "service", service, "account", KEYCHAIN_ACCOUNT,
        ).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        p.errorStream.readBytes()
        if (p.waitFor() != 0) null else decodeMaster(out)
    }.getOrNull()

    /** Decodes a stored master key given as "0x"-prefixed hex or Base64; null unless 32 bytes. */
    private fun decodeMaster(raw: String): ByteArray? = runCatching {
        val s = raw.trim()
        // Inside runCatching this return leaves decodeMaster directly with null.
        if (s.isEmpty()) return null
        val bytes = if (s.startsWith("0x")) {
            val hex = s.removePrefix("0x")
            // An odd-length hex string drops its last digit. A non-hex character gives -1 from
            // digit and so produces a wrong byte rather than an error, which is only caught by the
            // length check.
            ByteArray(hex.length / 2) { i ->
                ((Character.digit(hex[i * 2], 16) shl 4) + Character.digit(hex[i * 2 + 1], 16)).toByte()
            }
        } else {
            Base64.getDecoder().decode(s)
        }
        // Whatever the encoding, anything other than 32 bytes is treated as no key.
        if (bytes.size == MASTER_KEY_BYTES) bytes else null
    }.getOrNull()

    // ── File fallback (mode 0600) ─────────────────────────────────────────────

    private fun fileRead(file: File): ByteArray? = runCatching {
        if (!file.exists()) return null
        // Only exactly 32 raw bytes are accepted as a key.
        val raw = file.readBytes()
        if (raw.size == MASTER_KEY_BYTES) return raw
        null
    }.getOrNull()

    private fun fileStore(key: ByteArray): Boolean =
        runCatching {
            fallbackKeyFile.parentFile?.mkdirs()
            // The key is written before permissions are narrowed, so for a brief moment it has the
            // default file mode.
            fallbackKeyFile.writeBytes(key)
            // mode 0600 so other users can't read it.
            runCatching {
                Files.setPosixFilePermissions(
                    fallbackKeyFile.toPath(),
                    PosixFilePermissions.fromString("rw-------"),
                )
            }.onFailure {
                // If POSIX permissions are unsupported, owner-only read and write is approximated
                // by clearing the permission for everyone and then granting it back to the owner.
                fallbackKeyFile.setReadable(false, false)
                fallbackKeyFile.setReadable(true, true)
                fallbackKeyFile.setWritable(false, false)
                fallbackKeyFile.setWritable(true, true)
                fallbackKeyFile.setExecutable(false, false)
            }
        }.isSuccess
}
