/*
 * Encrypts saved-state strings with AES-GCM under a 256-bit key that key() reads from the file or
 * creates there. Output is the prefix plus Base64 of a 12-byte random IV followed by the
 * ciphertext and its tag.
 */
package com.example.iptv.data

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM encryption for saved state, with the key kept in [keyFile]. */
internal class StateCipher(private val keyFile: File) {

    private fun key(): SecretKey {
        if (keyFile.exists()) {
            val bytes = keyFile.readBytes()
            // A file of any other length is ignored and a new key is generated.
            if (bytes.size == 32) return SecretKeySpec(bytes, "AES")
        }
        val generated = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // Owner-only; a failure to store the key does not fail the caller.
        runCatching {
            keyFile.parentFile?.mkdirs()
            keyFile.writeBytes(generated.encoded)
            // Clearing read and write for everyone, then granting both back to the owner only,
            // leaves the file owner-only.
            keyFile.setReadable(false, false)
            keyFile.setReadable(true, true)
            keyFile.setWritable(false, false)
            keyFile.setWritable(true, true)
        }
        return generated
    }

    fun isEncrypted(text: String): Boolean = text.startsWith(PREFIX)

    /** Returns [plain] unchanged if encryption fails. */
    fun encrypt(plain: String): String {
        return runCatching {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            // A 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which encode to 44 Base64
            // characters after the prefix.
            PREFIX + Base64.getEncoder().encodeToString(iv + sealed)
        }.getOrDefault(plain)
    }

    /** Null when [text] is not encrypted or cannot be decrypted. */
    fun decryptOrNull(text: String): String? {
        if (!isEncrypted(text)) return null
        return runCatching {
            val raw = Base64.getDecoder().decode(text.removePrefix(PREFIX))
            // Input under 12 bytes makes copyOfRange throw, and a wrong key or altered bytes fails
            // the tag check; both become null.
            val iv = raw.copyOfRange(0, 12)
            val sealed = raw.copyOfRange(12, raw.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(sealed), Charsets.UTF_8)
        }.getOrNull()
    }

    private companion object {
        const val PREFIX = "ENC1:"
    }
}
