package com.example.iptv.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.iptv.data.DownloadStart
import com.example.iptv.data.deviceFreeBytes

/**
 * Maps a [DownloadStart] outcome to its message key.
 */
fun downloadStartKey(result: DownloadStart): String = when (result) {
    DownloadStart.Started -> "s4_dl_started_toast"
    DownloadStart.Queued -> "s4_dl_queued_toast"
    DownloadStart.AlreadyDownloaded -> "s4_dl_already_downloaded"
    DownloadStart.InProgress -> "s4_dl_in_progress"
    // Blocked reuses the series low-space message, so the block toast reads the same as the series
    // screen's.
    DownloadStart.Blocked -> "s3_series_not_enough_space"
}

/**
 * Resolves a [DownloadStart] outcome to its toast text in [lang].
 * For [DownloadStart.Started] the success copy is spliced with a free-space
 * note: the "~X GB free" note, or the low-storage note when less than 2 GB
 * is free. Other outcomes render as plain text.
 *
 * @param freeBytes free space in bytes, or `-1` (unknown, no note).
 */
fun downloadStartMessage(
    lang: Language,
    result: DownloadStart,
    freeBytes: Long = -1L,
): String {
    val template = translate(lang, downloadStartKey(result))
    // Only the success copy carries the {0} slot; other templates are returned untouched and never
    // read free space.
    if (result != DownloadStart.Started) return template
    return template.replace("{0}", freeSpaceNote(lang, freeBytes))
}

/**
 * The free-space suffix spliced into the success toast: a leading ` · `
 * plus either the free-space note or the low-storage note. Empty when the
 * free space is unknown.
 */
fun freeSpaceNote(lang: Language, freeBytes: Long): String {
    // Unknown space gives an empty suffix, so {0} is replaced by nothing and the toast shows no
    // note.
    if (freeBytes < 0) return ""
    // One-decimal GB, truncated (e.g. "47.2").
    val gb = (freeBytes / 100_000_000L / 10.0).toString()
    // The threshold is decimal gigabytes (2 × 10^9 bytes), matching the GB figure shown.
    val key = if (freeBytes < 2_000_000_000L) {
        "s4_dl_low_storage_note"
    } else {
        "s4_dl_free_note"
    }
    return " · " + translate(lang, key).replace("{0}", gb)
}

/**
 * The localized download-toast closure, remembered per language. Only a
 * successful start reads the device free space; other outcomes fetch nothing.
 */
@Composable
fun downloadStartToaster(): (DownloadStart) -> String {
    val lang = LocalLanguage.current
    // Keyed on the language only; free space is read on each successful call, so the figure is
    // never cached.
    return remember(lang) {
        { result ->
            downloadStartMessage(
                lang,
                result,
                if (result == DownloadStart.Started) deviceFreeBytes(null) else -1L,
            )
        }
    }
}
