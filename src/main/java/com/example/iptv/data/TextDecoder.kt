package com.example.iptv.data

import kotlin.text.decodeToString

/**
 * Splits the playlist bytes into lines of text, one chunk at a time.
 *
 * Lines are split at LF; a trailing CR and the utf-8 BOM at the start of the file
 * are removed. Each line is first read as strict utf-8; only if it is not does it
 * fall back to the single-byte table of the declared charset.
 */
internal class TextDecoder(declaredCharset: String?) {
    private val fallback = SingleByteTable.forName(declaredCharset)
    private val pending = ArrayList<Byte>(1 shl 10)
    private var atStart = true

    /**
     * Only the first n bytes are read.
     */
    fun feed(chunk: ByteArray, n: Int, onLine: (String) -> Unit) {
        for (i in 0 until n) {
            val b = chunk[i]
            // Bytes wait until LF, so a line or character split across chunks decodes whole.
            if (b == LF) onLine(takeLine()) else pending.add(b)
        }
    }

    fun finish(onLine: (String) -> Unit) {
        // A last line without LF is still emitted; a trailing LF adds no empty line.
        if (pending.isNotEmpty()) onLine(takeLine())
    }

    private fun takeLine(): String {
        var bytes = pending.toByteArray()
        pending.clear()
        if (bytes.isNotEmpty() && bytes[bytes.size - 1] == CR) {
            bytes = bytes.copyOf(bytes.size - 1)
        }
        // The BOM is checked only on the first line.
        if (atStart) {
            atStart = false
            // utf-8 BOM (ef bb bf) at the start of the file: strip it, the text remains.
            if (bytes.size >= 3 && bytes[0] == BOM0 && bytes[1] == BOM1 && bytes[2] == BOM2) {
                bytes = bytes.copyOfRange(3, bytes.size)
            }
        }
        return decode(bytes)
    }

    private fun decode(bytes: ByteArray): String {
        // Strict utf-8 is tried first: it fails on invalid sequences.
        val asUtf8 = runCatching { bytes.decodeToString(throwOnInvalidSequence = true) }.getOrNull()
        // Chosen per line, so one file may mix UTF-8 and fallback lines.
        if (asUtf8 != null) return asUtf8
        val fb = fallback
        // Without a table: utf-8 with invalid bytes replaced.
        return if (fb == null) bytes.decodeToString() else fb.decode(bytes)
    }

    private companion object {
        const val LF: Byte = 0x0A
        const val CR: Byte = 0x0D
        const val BOM0: Byte = 0xEF.toByte()
        const val BOM1: Byte = 0xBB.toByte()
        const val BOM2: Byte = 0xBF.toByte()
    }
}
