package com.example.iptv.data

/** True on macOS, where we deliver native notifications via osascript. */
private val isMac = System.getProperty("os.name", "").lowercase().contains("mac")

/**
 * Posts a local notification. On macOS we shell out to osascript; everywhere
 * else, or if that fails, we use DesktopNotifier.send.
 */
fun showLocalNotification(
    id: Int,
    title: String,
    body: String,
    route: String = "",
    lines: List<String> = emptyList(),
    kind: NotificationKind = NotificationKind.NewContent,
    groupSummary: Boolean = false,
    url: String = "",
) {
    // Honor the alert toggle, read straight from the persisted state; if it
    // can't be read, notifications stay enabled.
    if (!runCatching { PersistenceStore().load().notificationsEnabled }.getOrDefault(true)) return
    // Group summaries are not shown on desktop.
    if (groupSummary) return

    val safeTitle = title.ifBlank { "Galraren" }
    val text = buildString {
        append(body)
        if (lines.isNotEmpty()) {
            // A newline goes only between non-empty parts, e.g. blank body and lines ["a","b"]
            // give "a\nb".
            if (isNotEmpty()) append('\n')
            append(lines.joinToString("\n"))
        }
        if (url.isNotBlank()) {
            if (isNotEmpty()) append('\n')
            append(url)
        }
    }

    // On macOS, a failed osascript launch falls through to DesktopNotifier; elsewhere macNotify is
    // never tried.
    if (isMac && macNotify(safeTitle, text)) return

    // `kind` is unused on desktop.
    DesktopNotifier.send?.invoke(safeTitle, text)
}

private fun macNotify(title: String, body: String): Boolean = runCatching {
    // Both strings sit inside quoted AppleScript literals, so they are escaped first; line breaks
    // become spaces.
    val script = "display notification \"${body.escapeForAppleScript()}\" " +
        "with title \"${title.escapeForAppleScript()}\""
    val process = ProcessBuilder("osascript", "-e", script).start()
    // Blocks the caller until osascript exits, so notifications post one at a time.
    process.waitFor()
    true
}.getOrDefault(false)

/** AppleScript string literal escaping: backslashes, quotes, and line breaks. */
private fun String.escapeForAppleScript(): String =
    replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")
