package com.example.iptv.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.AccountRefusal
import com.example.iptv.data.M3uException
import com.example.iptv.data.XtreamAuthException
import com.example.iptv.data.XtreamHttpRefusalException
import com.example.iptv.formatUtcDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The language the UI renders in. Defaults to English. */
val LocalLanguage: ProvidableCompositionLocal<Language> = staticCompositionLocalOf { Language.EN }

/**
 * The bundled catalogs, one JSON file per language (`/i18n/<code>.json`) holding a "strings" map
 * and a "plurals" map of CLDR forms; a language without a file falls back to English at lookup.
 */
private val bundles: Map<Language, JsonObject> by lazy {
    Language.entries.mapNotNull { lang ->
        Language::class.java.getResourceAsStream("/i18n/${lang.code}.json")?.use {
            lang to Json.parseToJsonElement(it.readBytes().decodeToString()).jsonObject
        }
    }.toMap()
}

private val catalog: Map<Language, Map<String, String>> by lazy {
    bundles.mapValues { (_, b) -> b["strings"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content } }
}
private val plurals: Map<String, Map<Language, Map<String, String>>> by lazy {
    val byLang = bundles.mapValues { (_, b) -> b["plurals"]!!.jsonObject }
    byLang.values.flatMap { it.keys }.toSet().associateWith { key ->
        byLang.mapNotNull { (lang, p) ->
            p[key]?.let { forms -> lang to forms.jsonObject.mapValues { it.value.jsonPrimitive.content } }
        }.toMap()
    }
}

/** Translate [key] for the current language (English fallback, then the key). */
@Composable
fun tr(key: String): String = translate(LocalLanguage.current, key)

/**
 * Translate [key] for the current language, substituting positional [args]
 * (`{0}`, `{1}` …).
 */
@Composable
fun tr(key: String, vararg args: Any): String {
    var s = translate(LocalLanguage.current, key)
    // Replacement runs in order on the growing string. An earlier argument whose text contains
    // "{1}" is itself rewritten by the next pass.
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a.toString()) }
    return s
}

/** The raw catalog for one language (English fallback at lookup time is [translate]). */
fun catalogFor(lang: Language): Map<String, String> = catalog[lang] ?: emptyMap()

/** The CLDR plural forms for [key] in [lang]; empty if the key is unknown. */
fun pluralFormsFor(key: String, lang: Language): Map<String, String> =
    plurals[key]?.get(lang) ?: emptyMap()

/** Pure lookup: the [lang] string for [key], falling back to English, then to the key itself. */
fun translate(lang: Language, key: String): String =
    catalog[lang]?.get(key) ?: catalog[Language.EN]?.get(key) ?: key

/**
 * A user-facing message for a failure, in [lang]. Maps a known typed throwable
 * to its copy — the account-refusal types ([AccountRefusal]) first, then the HTTP
 * refusal, then the parser kinds — then falls back to a heuristic over the platform
 * message for a timeout, bad credentials, or a network failure; anything else is the
 * generic copy. Never surfaces a raw exception or URL.
 */
fun friendlyError(lang: Language, t: Throwable?): String {
    // A typed account refusal carries the portal's real verdict — show that copy
    // rather than guessing from the message.
    if (t is XtreamAuthException) return accountRefusalMessage(lang, t)
    // Generic auth-refused copy, deliberately not accountRefusalMessage.
    if (t is XtreamHttpRefusalException) return translate(lang, "err_auth")
    // A typed template failure carries its own user-facing copy — use it directly.
    (t as? M3uException)?.let { return translate(lang, it.kind.stringKey) }
    // A null throwable or a null message gives an empty string, which matches no branch and yields
    // err_generic.
    val msg = t?.message?.lowercase().orEmpty()
    // Branch order matters. "socket timed out" matches the timeout branch before the network
    // branch's "socket", and a message with "403" and "host" is reported as auth.
    val key = when {
        "timeout" in msg || "timed out" in msg -> "err_timeout"
        // Bad credentials / forbidden / unauthorized surface as a 4xx or an auth word.
        "401" in msg || "403" in msg || "unauthor" in msg || "forbidden" in msg ||
            "credential" in msg -> "err_auth"
        // Unresolvable host, failed connect, no network, TLS/SSL handshake.
        "host" in msg || "unresolved" in msg || "network is" in msg ||
            "unable to connect" in msg || "failed to connect" in msg ||
            "cannot connect" in msg || "connectexception" in msg ||
            "connection refused" in msg || "connection reset" in msg ||
            "unreachable" in msg || "refused" in msg || "socket" in msg ||
            "resolve" in msg || "ssl" in msg || "handshake" in msg -> "err_network"
        else -> "err_generic"
    }
    return translate(lang, key)
}

/**
 * The exact-reason copy for an account refusal, classified at [nowSec]. Maps the
 * refusal to its key; for an expired account, substitutes the dated form's `{0}`
 * with the lapse date when it is known.
 */
fun accountRefusalMessage(
    lang: Language,
    e: XtreamAuthException,
    nowSec: Long = currentUnixSeconds(),
): String = when (e.reason(nowSec)) {
    AccountRefusal.Disabled -> translate(lang, "err_account_disabled")
    AccountRefusal.Banned -> translate(lang, "err_account_banned")
    AccountRefusal.Expired ->
        // Dated when the verdict carries the lapse date; the generic line otherwise.
        e.lapsedAt(nowSec)?.let {
            // Only {0} is substituted, with the lapse date formatted in UTC, so the date does not
            // depend on the device time zone.
            translate(lang, "err_account_expired_on").replace("{0}", formatUtcDate(it))
        } ?: translate(lang, "err_account_expired")
    // An account that was not accepted gets the same generic auth copy as an HTTP refusal.
    AccountRefusal.NotAccepted -> translate(lang, "err_auth")
}

/**
 * The CLDR plural category for [n] in [lang] — the subset the bundled rules need.
 * Pure (no Android `Resources`) so it is JVM-testable.
 */
internal fun pluralCategory(lang: Language, n: Int): String = when (lang) {
    // French: 0 and 1 are singular, the rest plural.
    Language.FR -> if (n == 0 || n == 1) "one" else "other"
    // Arabic's six CLDR categories.
    Language.AR -> when {
        n == 0 -> "zero"
        n == 1 -> "one"
        n == 2 -> "two"
        // Uses n % 100, so 103 and 1005 are "few", 111 is "many", and 100, 101 and 102 fall to
        // "other". Negative counts also give "other".
        n % 100 in 3..10 -> "few"
        n % 100 in 11..99 -> "many"
        else -> "other"
    }
    // English (the default): one vs other.
    else -> if (n == 1) "one" else "other"
}

/**
 * The correctly-plural string for [key] at [count] in the current language. Selects a
 * CLDR form bundle from [pluralCategory] with an `"other"` fallback, and substitutes
 * positional args — `{0}` is [count], `{1}`, `{2}` … are [args]. Falls back to English,
 * then to the key itself.
 */
@Composable
fun trPlural(key: String, count: Int, vararg args: Any): String {
    val lang = LocalLanguage.current
    // When a key has no bundle for this language, the English forms are used, but the category is
    // still chosen by the current language's rules.
    val forms = plurals[key]?.get(lang) ?: plurals[key]?.get(Language.EN)
    val category = pluralCategory(lang, count)
    // The category comes from the current language even when the English bundle was picked, so an
    // Arabic "few" can be missing and fall back to "other". If neither form exists, the key itself
    // is returned.
    var s = forms?.get(category) ?: forms?.get("other") ?: key
    s = s.replace("{0}", count.toString())
    // Indices shift by one because {0} is taken by the count, so the first vararg fills {1}.
    args.forEachIndexed { i, a -> s = s.replace("{${i + 1}}", a.toString()) }
    return s
}
