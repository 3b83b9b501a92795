package com.example.iptv.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Stores a JSON blob in "$HOME/.galraren/cache.json" and reads it back synchronously.
 *
 * Every IO op is wrapped in a try/catch; failures are swallowed and reported as
 * "no content" (or ignored for writes and clears).
 */
class CacheStore {

    private val file: File by lazy {
        // Without a user.home property the cache directory goes under the working directory.
        val home = System.getProperty("user.home") ?: "."
        val dir = File(home, ".galraren").apply { mkdirs() }
        File(dir, "cache.json")
    }

    fun read(): String? = try {
        // An empty file reads as null, the same as a missing one.
        if (file.exists() && file.length() > 0L) file.readText() else null
    } catch (_: Throwable) {
        null
    }

    fun write(text: String) {
        try {
            // Write to a temp file first, then move it over the cache file; REPLACE_EXISTING also
            // replaces it where a plain rename refuses to overwrite an existing file.
            val tmp = File(file.parentFile, "cache.json.tmp")
            tmp.writeText(text)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Throwable) {
            // Non-fatal; the write is simply skipped.
        }
    }

    /**
     * Empty-file test matches read(), so true means read() should return text.
     */
    fun hasContent(): Boolean = try {
        file.exists() && file.length() > 0L
    } catch (_: Throwable) {
        false
    }

    fun clear() {
        try {
            if (file.exists()) file.delete()
        } catch (_: Throwable) {
            // ignore
        }
    }
}
