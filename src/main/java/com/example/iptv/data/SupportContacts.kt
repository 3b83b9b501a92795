package com.example.iptv.data

/** Contact links shown on the support screen — defaults baked in, overridable via /api/support. */
data class SupportContacts(
    val telegram: String = "https://t.me/ExampleSupport",
    val telegramChannel: String = "https://t.me/ExampleNews",
) {
    /** t.me links are t.me/<handle>; the handle is the last path segment. */
    val telegramHandle: String get() = "@" + telegram.substringAfterLast('/')
    /**
     * Same last-segment rule; a trailing slash would give a bare "@".
     */
    val telegramChannelHandle: String get() = "@" + telegramChannel.substringAfterLast('/')
}

/**
 * Anchored on both ends, so query strings, extra path segments or other hosts never match.
 */
private val TELEGRAM_LINK = Regex("""^https://t\.me/[A-Za-z0-9_]{5,32}$""")

private var cachedSupportContacts: SupportContacts? = null

/** Accept only a plain `https://t.me/<handle>` — never an arbitrary URL from the support API. */
fun resolveTelegramLink(raw: String?, fallback: String): String =
    if (raw != null && TELEGRAM_LINK.matches(raw)) raw else fallback

/** Hardcoded fallbacks until the first successful fetch (offline → links still show). */
fun supportContacts(): SupportContacts = cachedSupportContacts ?: SupportContacts()

/** Fetch the contacts from `/api/support` until one fetch succeeds; defaults on any failure. */
suspend fun refreshSupportContacts(): SupportContacts {
    // Once a fetch succeeds the result is reused; failures are not cached, so the next call
    // retries.
    cachedSupportContacts?.let { return it }
    val body = httpGetText("https://support.example/api/support") ?: return SupportContacts()
    val dto = runCatching { persistenceJson.decodeFromString<SupportContactsDto>(body) }
        .getOrElse { return SupportContacts() }
    val resolved = SupportContacts(
        telegram = resolveTelegramLink(dto.telegram, SupportContacts().telegram),
        telegramChannel = resolveTelegramLink(dto.telegramChannel, SupportContacts().telegramChannel),
    )
    // Fields that fail validation fall back to defaults, yet the result is still cached.
    cachedSupportContacts = resolved
    return resolved
}
