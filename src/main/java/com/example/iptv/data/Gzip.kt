package com.example.iptv.data

/**
 * Decodes the bytes to a string, decompressing them first when they start
 * with the GZIP magic bytes (0x1F 0x8B).
 */
internal fun decodeMaybeGzip(bytes: ByteArray): String {
    val out =
        if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
            // Data under two bytes, or without both magic bytes, is decoded as it stands.
            gunzip(bytes)
        } else {
            bytes
        }
    return out.decodeToString()
}
