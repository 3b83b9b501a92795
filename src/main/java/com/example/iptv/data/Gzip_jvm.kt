package com.example.iptv.data

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/** Falls back to the input bytes when decompression fails. */
internal fun gunzip(bytes: ByteArray): ByteArray =
    runCatching {
        // On corrupt gzip, runCatching returns the original compressed bytes, so the caller
        // decodes them as text.
        GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
    }.getOrDefault(bytes)
