package com.example.iptv.data

import kotlin.text.decodeToString

/**
 * Spezza i byte della playlist in righe di testo, un pezzo alla volta.
 *
 * Le righe vengono separate ai LF; un CR finale e il BOM utf-8 in testa al file
 * vengono tolti. Ogni riga si legge prima come utf-8 rigoroso; solo se non lo e'
 * si ripiega sulla tabella a singolo byte del charset dichiarato.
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
            // BOM utf-8 (ef bb bf) in testa al file: via, resta il testo.
            if (bytes.size >= 3 && bytes[0] == BOM0 && bytes[1] == BOM1 && bytes[2] == BOM2) {
                bytes = bytes.copyOfRange(3, bytes.size)
            }
        }
        return decode(bytes)
    }

    private fun decode(bytes: ByteArray): String {
        // Prima si prova utf-8 rigoroso: fallisce su sequenze non valide.
        val asUtf8 = runCatching { bytes.decodeToString(throwOnInvalidSequence = true) }.getOrNull()
        // Chosen per line, so one file may mix UTF-8 and fallback lines.
        if (asUtf8 != null) return asUtf8
        val fb = fallback
        // Senza tabella: utf-8 con sostituzione dei byte non validi.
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
