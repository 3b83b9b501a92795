package com.example.iptv.data

import java.util.Locale

/**
 * Favourites-by-name share client — talks to the `favShareCreate` /
 * `favShareGet` actions on the API endpoint (one POST, no auth headers).
 *
 * Helpers besides [favShareCreate] / [favShareGet] are pure top-level functions:
 *  - [xtreamSourceCanon] / [m3uSourceCanon] — canonical source strings.
 *  - [normalizeFavoriteName] + [matchFavoriteNames] — name resolution that
 *    tolerates case, tashkeel and short pipe prefixes.
 *  - [mergeFavoriteIds] — UNION merge of already-matched incoming IDs.
 */

// ---------- Source canon ----------

fun xtreamSourceCanon(host: String, username: String, password: String): String =
    "xtream:${host.lowercase(Locale.ROOT)}:${username.trim()}:${password}"

fun m3uSourceCanon(url: String): String {
    val schemeless = url.substringAfter("://", url).lowercase(Locale.ROOT)
    return "m3u:$schemeless"
}

// ---------- Name normalization ----------

private val LEADING_PIPES = Regex("^\\|+\\s*")
/**
 * Drops a short label before the first pipe, at most 10 non-pipe characters; "AR | Al Jazeera"
 * loses "ar ", while a longer label is kept and its pipe becomes a space.
 */
private val PIPE_PREFIX = Regex("^[^|]{0,10}\\|\\s*")
private val TASHKEEL = Regex("[\\u064B-\\u065F\\u0640]")
/**
 * Arabic and Cyrillic letters survive as word characters; everything else becomes a separator, so
 * "bein-sports.1" gives "bein sports 1".
 */
private val NON_WORD = Regex("[^a-z0-9\\u0600-\\u06FF\\u0400-\\u04FF]+")
private val NOISE_TOKENS = setOf(
    "hd", "fhd", "uhd", "sd", "hq", "4k", "8k",
    "480p", "720p", "1080p", "2160p", "hevc", "h264", "h265",
)

fun normalizeFavoriteName(raw: String): String {
    var s = raw.lowercase(Locale.ROOT)
        .replace('\u0623', '\u0627') // أ
        .replace('\u0625', '\u0627') // إ
        .replace('\u0622', '\u0627') // آ
        .replace('\u0629', '\u0647') // ة → ه
        .replace('\u0649', '\u064A') // ى → ي
    // Tashkeel and tatweel go after the letter folding, so folded letters keep any marks until
    // this strips them.
    s = s.replace(TASHKEEL, "")
    s = s.replaceFirst(LEADING_PIPES, "")
    // Only the first qualifying prefix is removed; later pipes just split words.
    s = s.replaceFirst(PIPE_PREFIX, "").replace('|', ' ')
    s = s.replace(NON_WORD, " ")
    return s.split(' ')
        .filter { it.isNotEmpty() && it !in NOISE_TOKENS }
        .joinToString(" ")
}

/**
 * Map exported names onto current provider items. Exact name first, the
 * normalized name as a fallback. Among items with the same name the FIRST in
 * provider order wins. Unmatched names are reported as missing.
 */
fun <T> matchFavoriteNames(
    names: List<String>,
    items: List<T>,
    nameOf: (T) -> String,
): FavNameMatch<T> {
    val byRaw = HashMap<String, T>(items.size)
    val byNorm = HashMap<String, T>(items.size)
    for (item in items) {
        val n = nameOf(item)
        // First item in provider order wins per key; later duplicates are ignored, and items with
        // empty names never enter the raw index.
        if (n.isNotEmpty() && !byRaw.containsKey(n)) byRaw[n] = item
        val k = normalizeFavoriteName(n)
        // A name made only of noise tokens or punctuation normalizes to empty and is not indexed.
        if (k.isNotEmpty() && !byNorm.containsKey(k)) byNorm[k] = item
    }
    val matched = ArrayList<T>()
    val missing = ArrayList<String>()
    for (name in names) {
        // Exact name beats normalized; an empty exported name can still match through
        // normalization only if it normalizes to non-empty, which it never does.
        val hit = byRaw[name] ?: byNorm[normalizeFavoriteName(name)]
        // Two exported names may resolve to the same item, so matched can hold duplicates.
        if (hit != null) matched.add(hit) else missing.add(name)
    }
    return FavNameMatch(matched, missing)
}

/** UNION merge into [target]; counts the IDs added and those already present. */
fun <T> mergeFavoriteIds(target: MutableSet<T>, incoming: List<T>): FavMergeCounts {
    var added = 0
    var existing = 0
    for (id in incoming) {
        // Duplicates inside incoming count once as added, then as existing.
        if (target.contains(id)) existing++ else {
            target.add(id)
            added++
        }
    }
    return FavMergeCounts(added, existing)
}

// ---------- Network (single POST per action) ----------

suspend fun favShareCreate(
    deviceId: String,
    uploadCode: String,
    names: FavShareNames,
): FavShareCreated {
    // A blank device ID returns a failure without any request.
    if (deviceId.isBlank()) return FavShareCreated(false)
    val body = buildString {
        append("{\"action\":\"favShareCreate\",\"appId\":\"YOUR_APP_ID\",")
        append("\"deviceId\":\"").append(jsonEscape(deviceId)).append("\",")
        append("\"uploadCode\":\"").append(jsonEscape(uploadCode)).append("\",")
        append("\"names\":{\"live\":").append(namesJson(names.live))
        append(",\"movies\":").append(namesJson(names.movies))
        append(",\"series\":").append(namesJson(names.series)).append("}}")
    }
    val raw = httpPostJson("https://api.favshare.example/", body)
        ?: return FavShareCreated(false)
    // Any unparsable response is treated like a network failure.
    val r = runCatching { persistenceJson.decodeFromString(FavShareCreateResponse.serializer(), raw) }
        .getOrNull() ?: return FavShareCreated(false)
    return FavShareCreated(r.ok, r.code, r.count, r.message)
}

suspend fun favShareGet(code: String): FavShareFetched {
    if (code.isBlank()) return FavShareFetched(false)
    val body = "{\"action\":\"favShareGet\",\"appId\":\"YOUR_APP_ID\",\"code\":\"${jsonEscape(code)}\"}"
    val raw = httpPostJson("https://api.favshare.example/", body) ?: return FavShareFetched(false)
    val r = runCatching { persistenceJson.decodeFromString(FavShareGetResponse.serializer(), raw) }
        .getOrNull() ?: return FavShareFetched(false)
    return FavShareFetched(
        ok = r.ok,
        names = r.names?.let { FavShareNames(it.live, it.movies, it.series) },
        message = r.message,
    )
}

/** ["a","b"] with manual escaping. */
private fun namesJson(list: List<String>): String = list.joinToString(",", "[", "]") {
    "\"${jsonEscape(it)}\""
}
