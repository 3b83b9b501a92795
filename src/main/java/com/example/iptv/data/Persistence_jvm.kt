package com.example.iptv.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Current state filename, replacing LEGACY_STATE_FILE.
 */
private const val STATE_FILE = "galraren-state.json"

/** Older state filename. */
private const val LEGACY_STATE_FILE = "state.json"

/**
 * Quoted top-level JSON keys of state fields that this platform does not model.
 */
internal val FOREIGN_STATE_KEYS = listOf(
    "\"favoriteTitleIds\"",
    "\"themeIndex\"",
    "\"watchEntries\"",
)

/** Key file of the [StateCipher] that seals [STATE_FILE], beside it. */
private const val STATE_KEY_FILE = "galraren-state.key"

/**
 * The saved state: [STATE_FILE] in ~/.galraren, sealed with [StateCipher]. A plain (unsealed)
 * file still loads, and so does [LEGACY_STATE_FILE] while no current file exists, unless it holds
 * [FOREIGN_STATE_KEYS] (then it is another app's state, not ours). Anything unreadable loads as
 * the defaults.
 */
class PersistenceStore(
    private val dir: File = File(System.getProperty("user.home"), ".galraren"),
) {
    private val cipher = StateCipher(File(dir, STATE_KEY_FILE))

    @Synchronized
    fun load(): PersistedState {
        val current = readOrNull(File(dir, STATE_FILE))
        val text = current
            ?: readOrNull(File(dir, LEGACY_STATE_FILE))?.takeIf { t -> FOREIGN_STATE_KEYS.none { it in t } }
            ?: return PersistedState()
        val plain = if (cipher.isEncrypted(text)) cipher.decryptOrNull(text) ?: return PersistedState() else text
        return runCatching { persistenceJson.decodeFromString<PersistedState>(plain) }.getOrDefault(PersistedState())
    }

    /** Written to a temporary file first and moved over the old one. */
    @Synchronized
    fun save(state: PersistedState) {
        runCatching {
            dir.mkdirs()
            val target = File(dir, STATE_FILE)
            val tmp = File(dir, "$STATE_FILE.tmp")
            tmp.writeText(cipher.encrypt(persistenceJson.encodeToString(PersistedState.serializer(), state)))
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    private fun readOrNull(file: File): String? =
        runCatching { file.takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() } }.getOrNull()
}
