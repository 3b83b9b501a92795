package com.example.iptv.data

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * JVM ECDSA-P256 verify over SPKI (X.509 SubjectPublicKeyInfo) key bytes.
 * Accepts a raw (r||s) or DER signature; any failure yields false.
 */
fun verifyEcdsaP256Spki(spkiDer: ByteArray, message: ByteArray, rawSig: ByteArray): Boolean = try {
    val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spkiDer))
    // Exactly 64 bytes is treated as raw r||s; any other length is passed on as DER.
    val der = if (rawSig.size == 64) ecdsaRawToDer(rawSig) else rawSig
    // "SHA256withECDSA" hashes `message` with SHA-256 itself before verifying.
    val sig = Signature.getInstance("SHA256withECDSA")
    sig.initVerify(pub)
    sig.update(message)
    sig.verify(der)
} catch (e: Throwable) {
    false
}

/**
 * Convert a raw P-256 (r||s) signature to DER `SEQUENCE { INTEGER r, INTEGER s }` for [Signature].verify on the JVM.
 */
fun ecdsaRawToDer(rs: ByteArray): ByteArray {
    require(rs.size == 64) { "P-256 raw signature must be 64 bytes" }
    // Each 32-byte half becomes a positive INTEGER; BigInteger drops leading zeros and adds a 0x00
    // byte when the top bit is set.
    val body = derInteger(rs.copyOfRange(0, 32)) + derInteger(rs.copyOfRange(32, 64))
    // Single-byte length suffices: two integers of at most 33 bytes plus headers give at most 70.
    return byteArrayOf(0x30, body.size.toByte()) + body
}

private fun derInteger(mag: ByteArray): ByteArray {
    val v = BigInteger(1, mag).toByteArray()
    return byteArrayOf(0x02, v.size.toByte()) + v
}
