/*
 * Feeds the whole text, line by line, into one fresh stream parser, then returns whatever its
 * finish call yields.
 */
package com.example.iptv.data

/** Whole-text convenience over [M3uStreamParser]. */
object M3uParser {
    fun parseEntries(content: String): List<M3uEntry> {
        val p = M3uStreamParser()
        content.lineSequence().forEach(p::accept)
        return p.finish()
    }
}
