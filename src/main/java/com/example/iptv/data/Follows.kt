package com.example.iptv.data

import com.example.iptv.currentUnixSeconds
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.translate
import kotlin.math.min

/** How many latest titles to sample for a followed token. */
const val FOLLOW_SAMPLE_MAX = 12
/** Upper bound on sample titles embedded in a notification. */
const val NOTIF_SAMPLE_LINES = 5

/** Heuristic: is this category one a viewer would describe as "New"?
 *  Checks English and Arabic keywords, a standalone "now", and the
 *  current or next year appearing in the name. */
@JvmOverloads
fun isNewCategory(name: String, currentYear: Int = currentYearUtc()): Boolean {
    val n = name.lowercase()
    // These English checks are substring checks on the lowercased name, so words like "renew" also
    // match.
    if ("new" in n || "latest" in n) return true
    // Arabic keywords for "new" / "latest".
    if ("جديد" in name || "احدث" in name || "أحدث" in name) return true
    // \b keeps "now" from matching inside words like "known".
    if (Regex("""(?i)\bnow\b""").containsMatchIn(name)) return true
    // Both the current and the next year count, e.g. in 2024 names containing "2024" or "2025"
    // match. Any digit run containing them also matches.
    if (name.contains(currentYear.toString()) || name.contains((currentYear + 1).toString())) return true
    return false
}

/** The current UTC calendar year, read from the system clock. */
fun currentYearUtc(): Int = yearFromUnixSecondsUtc(currentUnixSeconds())

/** Converts a Unix-seconds value to its UTC calendar year. Days since
 *  1970-01-01 plus the 719468 shift count from 0000-03-01; the Hinnant
 *  civil-from-days algorithm folds that into a (year, month). */
fun yearFromUnixSecondsUtc(unixSec: Long): Int {
    val days = unixSec / 86_400L
    // The 719468 shift counts from 0000-03-01, so leap days fall at the end of each year. For
    // negative z the era division is floored by subtracting 146096 first.
    val z = days + 719_468L
    val era = (if (z >= 0) z else z - 146_096L) / 146_097L
    val doe = z - era * 146_097L
    val yoe = (doe - doe / 1_460L + doe / 36_524L - doe / 146_096L) / 365L
    val y = yoe + era * 400L
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val m = if (mp < 10) mp + 3 else mp - 9
    // Months are counted from March, so January and February belong to the next civil year. For
    // example, 2024-02-10 gives y = 2023 and m = 2, so the year is 2024.
    val year = y + (if (m <= 2) 1L else 0L)
    return year.toInt()
}

/** "S1 E3" tag built from a season + episode-num pair. */
fun episodeTag(season: Int, episodeNum: Int): String = "S$season E$episodeNum"

/** Picks the highest-numbered episode in the latest season of [seriesId] and
 *  returns its [episodeTag]. Any failure or missing season/episode yields null. */
suspend fun latestEpisodeTag(repo: IptvRepository, seriesId: Int): String? {
    val details = runCatching { repo.seriesDetails(seriesId) }.getOrNull() ?: return null
    val maxSeason = details.seasons.keys.maxOrNull() ?: return null
    // Empty seasons make maxByOrNull null, so a latest season without episodes yields null even if
    // earlier seasons have episodes.
    val lastEpisode = details.seasons[maxSeason]?.maxByOrNull { it.episodeNum } ?: return null
    return episodeTag(maxSeason, lastEpisode.episodeNum)
}

/** Up to [max] episode labels of [seriesId], latest season and episode first.
 *  Any failure returns an empty list. */
suspend fun recentEpisodeLabels(repo: IptvRepository, seriesId: Int, max: Int = 12): List<String> {
    val details = runCatching { repo.seriesDetails(seriesId) }.getOrNull() ?: return emptyList()
    val ordered = details.seasons.entries.sortedByDescending { it.key }
        .flatMap { (season, eps) -> eps.sortedByDescending { it.episodeNum }.map { season to it } }
    return ordered.take(max).map { (season, ep) ->
        "${episodeTag(season, ep.episodeNum)} · ${ep.title}"
    }
}

/** Probes a follow token: a series ("series:"), a series category ("sc:")
 *  or a movie category ("vc:"). Unknown tokens yield null. */
suspend fun probeFollow(repo: IptvRepository, token: String): FollowProbe? = when {
    token.startsWith("series:") -> {
        val id = token.removePrefix("series:").toIntOrNull()
        if (id == null) null else {
            // Unlike the helpers above, a repository failure here propagates to the caller.
            val d = repo.seriesDetails(id)
            val eps = d.seasons.entries.sortedByDescending { it.key }
                .flatMap { (season, list) -> list.sortedByDescending { it.episodeNum }.map { season to it } }
                .take(FOLLOW_SAMPLE_MAX)
                .map { (season, ep) -> "${episodeTag(season, ep.episodeNum)} · ${ep.title}" }
            FollowProbe(
                snapshot = FollowSnapshot(
                    count = d.seasons.values.sumOf { it.size },
                    newest = d.series.lastModified ?: 0L,
                ),
                newest = eps,
            )
        }
    }
    token.startsWith("sc:") -> {
        val cat = token.removePrefix("sc:")
        val list = repo.series(cat)
        FollowProbe(
            snapshot = FollowSnapshot(
                count = list.size,
                newest = list.mapNotNull { it.lastModified }.maxOrNull() ?: 0L,
            ),
            newest = list.sortedByDescending { it.lastModified ?: 0L }.take(FOLLOW_SAMPLE_MAX).map { it.name },
        )
    }
    token.startsWith("vc:") -> {
        val cat = token.removePrefix("vc:")
        val list = repo.movies(cat)
        FollowProbe(
            snapshot = FollowSnapshot(
                count = list.size,
                newest = list.mapNotNull { it.added }.maxOrNull() ?: 0L,
            ),
            newest = list.sortedByDescending { it.added ?: 0L }.take(FOLLOW_SAMPLE_MAX).map { it.name },
        )
    }
    else -> null
}

/** Helper for callers that only need the snapshot. */
suspend fun fetchFollowSnapshot(repo: IptvRepository, token: String): FollowSnapshot? =
    probeFollow(repo, token)?.snapshot

/**
 * Headless follow-check with no in-memory app state. Loads the active profile
 * from disk, builds the adult-/kids-filtered repository, and for every followed
 * token whose current count exceeds its stored snapshot, emits an inbox alert
 * and a system notification carrying a sample of what's new.
 */
suspend fun runFollowCheckHeadless(store: PersistenceStore) {
    val st = store.load()
    val cred = st.profiles.firstOrNull { it.username == st.activeProfileUsername }
        ?: st.savedCredentials ?: return
    // The source key is case- and whitespace-insensitive on the username. Follows, filters and
    // snapshot keys are all looked up under it.
    val source = "xtream:" + cred.username.trim().lowercase()
    val follows = st.follows[source].orEmpty()
    if (follows.isEmpty()) return

    val filter = st.contentFilters[source] ?: ContentFilter()
    val kidsFilter = KidsFilter(
        enabled = st.kidsMode && st.parentalPinHash != null,
        allowedLive = st.kidsAllowedLiveCategories,
        allowedMovie = st.kidsAllowedMovieCategories,
        allowedSeries = st.kidsAllowedSeriesCategories,
    )
    val api = XtreamApi(XtreamCredentials(cred.host, cred.port, cred.username, cred.password, cred.useHttps))
    val repo = FilteringRepository(
        delegate = XtreamRepository(api),
        filter = { filter },
        kids = { kidsFilter },
        adult = { AdultFilter(AdultContent.hiding(st.adultRevealed)) },
    )
    val gateActive = AdultContent.hiding(st.adultRevealed)
    // With the adult gate on, series follows that the filtered listing
    // doesn't contain are skipped entirely.
    val allowedIds: Set<Int>? = if (gateActive) {
        // A failed or empty listing leaves allowedIds null, which disables the skip below rather
        // than dropping every series follow.
        runCatching { repo.series(null) }.getOrNull()?.map { it.seriesId }?.toSet()?.takeIf { it.isNotEmpty() }
    } else null
    val eligible = follows.filter { (token, _) ->
        val seriesId = if (token.startsWith("series:"))
            token.removePrefix("series:").toIntOrNull() else null
        // Category tokens and unparsable series tokens always pass. Only a parsed series id
        // missing from a non-null allowed set is excluded.
        !(seriesId != null && allowedIds != null && seriesId !in allowedIds)
    }

    val snapshots = mutableMapOf<String, FollowSnapshot>()
    val newAlerts = mutableListOf<FollowAlert>()
    for ((token, title) in eligible) {
        // A failing probe skips the token and leaves its stored snapshot untouched, so the next
        // run compares against the same baseline.
        val probe = runCatching { probeFollow(repo, token) }.getOrNull() ?: continue
        val current = probe.snapshot
        val key = "$source|$token"
        val previous = st.followSnapshots[key]
        if (previous != null && current.count > previous.count) {
            val seriesId = FollowTokens.seriesIdOf(token) ?: 0
            newAlerts += FollowAlert(
                token = token, source = source, kind = FollowTokens.kind(token),
                title = title, addedCount = current.count - previous.count,
                at = currentUnixSeconds(), seriesId = seriesId,
                categoryId = FollowTokens.categoryIdOf(token).orEmpty(), sample = probe.newest,
                fromFavorite = seriesId != 0 && seriesId in st.favoriteSeriesIds,
            )
        }
        snapshots[key] = current
    }

    // Re-load right before the commit so concurrent foreground changes are
    // kept. A computed snapshot only replaces the on-disk one when its count
    // is at least as high.
    val latest = store.load()
    // The base is the freshly loaded state, not st, so follows or snapshots written by the
    // foreground since the first load survive. Keeping the higher count stops a late background
    // run from lowering a baseline and re-alerting on the same titles.
    val mergedSnapshots = latest.followSnapshots.toMutableMap()
    for ((key, current) in snapshots) {
        val existing = mergedSnapshots[key]
        if (existing == null || current.count >= existing.count) {
            mergedSnapshots[key] = current
        }
    }
    // Merge by (source, token): a repeated alert collapses into one row with
    // the added counts summed.
    val mergedInbox = latest.followInbox.toMutableList()
    for (fresh in newAlerts) {
        val idx = mergedInbox.indexOfFirst { it.source == fresh.source && it.token == fresh.token }
        // The fresh alert replaces the old row's title, sample and at. Only addedCount
        // accumulates, e.g. 3 pending + 2 new gives one row with 5.
        if (idx >= 0) mergedInbox[idx] = fresh.copy(addedCount = mergedInbox[idx].addedCount + fresh.addedCount)
        else mergedInbox.add(fresh)
    }
    // The inbox is capped at the 50 most recent alerts by at. Older rows are dropped on every
    // save.
    store.save(
        latest.copy(
            followSnapshots = mergedSnapshots,
            followInbox = mergedInbox.sortedByDescending { it.at }.take(50),
        ),
    )

    val lang = Language.fromCode(st.language)
    for (alert in newAlerts) {
        val bodyKey = when (alert.kind) {
            "episode" -> "following_new_episodes"
            "series" -> "following_new_series"
            else -> "following_new_movies"
        }
        val summary = translate(lang, bodyKey).replace("{0}", alert.addedCount.toString())
        val body = if (alert.fromFavorite) {
            "$summary · ${translate(lang, "following_from_favorites")}"
        } else summary
        showLocalNotification(
            id = alert.token.hashCode(),
            title = alert.title,
            body = body,
            route = alert.token,
            lines = alert.sample.take(min(alert.addedCount, NOTIF_SAMPLE_LINES)),
        )
    }
}
