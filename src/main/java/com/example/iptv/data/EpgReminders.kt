package com.example.iptv.data

import com.example.iptv.currentUnixSeconds
import com.example.iptv.domain.Channel
import com.example.iptv.domain.XtreamCredentials
import com.example.iptv.formatLocalHm
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.translate
import io.ktor.http.encodeURLParameter

/** A scheduled programme found while scanning the EPG for the user's keywords. */
data class ReminderHit(
    val streamId: Int,
    val channelName: String,
    val programTitle: String,
    val start: Long,
    val keyword: String,
)

data class ReminderScan(
    val hits: List<ReminderHit>,
    /** Whether a guide was available. */
    val guideFound: Boolean,
)

/** How far ahead the scan looks: one week. */
const val REMINDER_HORIZON_SECONDS = 7 * 86_400L

/** Default number of minutes between a reminder and the programme start. */
const val REMINDER_DEFAULT_LEAD_MINUTES = 10

/** The most reminders kept scheduled at once. */
const val REMINDER_MAX_SCHEDULED = 40

/** Stable 32-bit id for a reminder, built from its source, channel, start and title. */
fun reminderIdFor(source: String, streamId: Int, startAt: Long, title: String): Int =
    "$source|$streamId|$startAt|$title".hashCode()

/** The XMLTV URL for an Xtream server. The user name and password are carried in its
 *  query string. */
fun xmltvUrlForXtream(creds: XtreamCredentials): String =
    "${creds.baseUrl}/xmltv.php?username=${creds.username.encodeURLParameter()}" +
        "&password=${creds.password.encodeURLParameter()}"

/** Scans the EPG for programmes starting within [horizonSeconds] after [now] whose title
 *  matches one of [keywords]. The caller may supply the guide fetcher. Returns no hits (and
 *  [ReminderScan.guideFound] = false) when the keywords are empty, the URL is blank, the
 *  channel load fails or yields no EPG ids, or no guide is available. */
suspend fun scanEpgForKeywords(
    repo: IptvRepository,
    xmltvUrl: String,
    keywords: List<String>,
    now: Long = currentUnixSeconds(),
    horizonSeconds: Long = REMINDER_HORIZON_SECONDS,
    fetchEpg: suspend (String, Set<String>) -> Map<String, List<XmltvProgramme>> =
        { url, wanted -> fetchXmltvEpg(url, wanted) },
): ReminderScan {
    // Keywords are compared in normalised form, so two spellings that normalise alike keep only
    // the first; the trimmed original is kept to report which keyword matched.
    val needles = keywords.mapNotNull {
        val n = normalizeForMatch(it)
        if (n.isNotEmpty()) n to it.trim() else null
    }.distinctBy { it.first }
    if (needles.isEmpty() || xmltvUrl.isBlank()) return ReminderScan(emptyList(), guideFound = false)
    // A failed channel load is treated the same as an empty list rather than thrown.
    val channels = runCatching { repo.liveStreams(null) }.getOrDefault(emptyList())
    if (channels.isEmpty()) return ReminderScan(emptyList(), guideFound = false)
    val byEpgId = HashMap<String, Channel>()
    for (c in channels) {
        // Channels without an EPG id are skipped; ids are trimmed and lower-cased, and the first
        // channel seen for a shared id wins.
        val key = c.epgChannelId?.trim()?.lowercase() ?: continue
        if (key.isNotEmpty() && key !in byEpgId) byEpgId[key] = c
    }
    if (byEpgId.isEmpty()) return ReminderScan(emptyList(), guideFound = false)
    val epg = runCatching { fetchEpg(xmltvUrl, byEpgId.keys) }.getOrDefault(emptyMap())
    if (epg.isEmpty()) return ReminderScan(emptyList(), guideFound = false)
    val until = now + horizonSeconds
    val hits = ArrayList<ReminderHit>()
    for ((epgId, programmes) in epg) {
        // Guide entries for ids outside the requested set are ignored.
        val channel = byEpgId[epgId] ?: continue
        for (p in programmes) {
            // The window is half-open: a programme starting exactly at now is excluded, one
            // starting exactly at now + horizonSeconds is kept.
            if (p.start <= now || p.start > until) continue
            val hay = normalizeForMatch(p.title)
            // Only the first matching keyword in list order is recorded, so a title matching
            // several yields one hit.
            val needle = needles.firstOrNull { (token, _) -> hay.contains(token) } ?: continue
            hits += ReminderHit(channel.streamId, channel.name, p.title, p.start, needle.second)
        }
    }
    // guideFound is true here even when no programme matched, so the caller can tell an empty
    // result from a missing guide.
    return ReminderScan(hits.sortedBy { it.start }, guideFound = true)
}

/** The deep link to a live channel: `live:<streamId>`. */
fun liveRouteFor(streamId: Int): String = "live:$streamId"

// The two reminder-notification strings: the programme title is the notification title,
// and the body is the localised template with {0}=time, {1}=channel.
fun reminderNotificationTitle(programTitle: String): String = programTitle

fun reminderNotificationBody(language: Language, channelName: String, startAt: Long): String =
    translate(language, "reminder_notif_body")
        .replace("{0}", formatLocalHm(startAt))
        .replace("{1}", channelName)

/** What one refresh produced; [guideFound] is false when there was no guide to schedule from. */
data class ReminderRefresh(
    val reminders: List<ScheduledReminder>,
    val guideFound: Boolean,
)

/** Schedules the **future** alarms and cancels the ones no longer wanted or already past.
 *  At most [REMINDER_MAX_SCHEDULED] are kept, nearest first. */
suspend fun refreshReminders(
    repo: IptvRepository,
    xmltvUrl: String,
    keywords: List<String>,
    leadMinutes: Int,
    source: String,
    existing: List<ScheduledReminder>,
    language: Language,
    now: Long = currentUnixSeconds(),
): ReminderRefresh {
    val scan = scanEpgForKeywords(repo, xmltvUrl, keywords, now)
    // Hits arrive sorted by start, so the cap keeps the nearest ones; dedup by id runs first so
    // two hits colliding on one id never use up two of the REMINDER_MAX_SCHEDULED slots.
    val wanted = scan.hits
        .map { ScheduledReminder(reminderIdFor(source, it.streamId, it.start, it.programTitle),
                                 it.keyword, it.streamId, it.channelName, it.programTitle, it.start, source) }
        .distinctBy { it.id }
        .take(REMINDER_MAX_SCHEDULED)
    // No guide: there is nothing to reschedule from, so the future ones already armed are
    // left alone and reported back.
    if (!scan.guideFound) {
        // Already-past reminders are dropped from what is reported, though their alarms are not
        // cancelled here.
        val carried = existing.filter { it.startAt > now }
        return ReminderRefresh(carried, guideFound = false)
    }
    val wantedIds = wanted.map { it.id }.toSet()
    // Cancel what is no longer wanted (keyword removed, programme changed, or past)
    for (old in existing) {
        // Past reminders are cancelled even when still wanted; a programme that has started should
        // not leave an alarm behind.
        if (old.id !in wantedIds || old.startAt <= now) cancelReminderAlarm(old.id)
    }
    // Schedule the ones not already armed
    val existingIds = existing.filter { it.startAt > now }.map { it.id }.toSet()
    for (r in wanted) {
        // An id already armed is not re-armed, so a changed leadMinutes or language only reaches
        // reminders that are newly wanted.
        if (r.id !in existingIds) armReminderAlarm(r, leadMinutes, language, now)
    }
    return ReminderRefresh(wanted, guideFound = true)
}

/** Arms one reminder's alarm. The firing time is never earlier than 30 seconds from now, so
 *  a programme starting sooner than the lead time does not get a firing time in the past. */
fun armReminderAlarm(
    r: ScheduledReminder,
    leadMinutes: Int,
    language: Language,
    now: Long = currentUnixSeconds(),
) {
    // A programme that has already started gets no alarm at all, not even the 30-second fallback.
    if (r.startAt <= now) return
    // With a 10-minute lead and a start 5 minutes away, start - 600 is already past, so the alarm
    // fires at now + 30 instead.
    val fireAt = maxOf(r.startAt - leadMinutes * 60L, now + 30L)
    scheduleReminderAlarm(
        r.id,
        fireAt,
        reminderNotificationTitle(r.programTitle),
        reminderNotificationBody(language, r.channelName, r.startAt),
        liveRouteFor(r.streamId),
    )
}

/** Re-arms every pending reminder from the persisted state. Drops reminders whose programme
 *  has already started, and persists that back. */
fun rescheduleAllReminders(store: PersistenceStore) {
    val st = store.load()
    val now = currentUnixSeconds()
    val lang = Language.fromCode(st.language)
    val live = st.scheduledReminders.filter { it.startAt > now }
    for (r in live) armReminderAlarm(r, st.reminderLeadMinutes, lang, now)
    // Saving happens only when something was dropped, so an unchanged list causes no write.
    if (live.size != st.scheduledReminders.size) {
        // The state is reloaded before saving so that fields changed since the first load are not
        // overwritten; only scheduledReminders is replaced.
        store.save(store.load().copy(scheduledReminders = live))
    }
}

/** Runs one reminder scan without any UI for the active profile and persists the result.
 *  Does nothing when there are no keywords or no saved credentials, and leaves the stored
 *  reminders untouched when the refresh fails. */
suspend fun runReminderScanHeadless(store: PersistenceStore) {
    val st = store.load()
    if (st.reminderKeywords.isEmpty()) return
    // The active profile is preferred; savedCredentials is the fallback, and with neither there is
    // nothing to scan.
    val cred = st.profiles.firstOrNull { it.username == st.activeProfileUsername }
        ?: st.savedCredentials ?: return
    val source = "xtream:${cred.username.trim().lowercase()}"
    val filter = st.contentFilters[source] ?: ContentFilter()
    val kidsFilter = KidsFilter(
        enabled = st.kidsMode && st.parentalPinHash != null,
        allowedLive = st.kidsAllowedLiveCategories,
        allowedMovie = st.kidsAllowedMovieCategories,
        allowedSeries = st.kidsAllowedSeriesCategories,
    )
    val creds = XtreamCredentials(cred.host, cred.port, cred.username, cred.password, cred.useHttps)
    val repo = FilteringRepository(
        delegate = XtreamRepository(XtreamApi(creds)),
        filter = { filter },
        kids = { kidsFilter },
        adult = { AdultFilter(AdultContent.hiding(st.adultRevealed)) },
    )
    // Any failure leaves the stored reminders as they were rather than clearing them.
    val refresh = runCatching {
        refreshReminders(
            repo = repo,
            xmltvUrl = xmltvUrlForXtream(creds),
            keywords = st.reminderKeywords,
            leadMinutes = st.reminderLeadMinutes,
            source = source,
            existing = st.scheduledReminders,
            language = Language.fromCode(st.language),
        )
    }.getOrNull() ?: return
    // The store is reloaded after the suspending refresh so changes saved meanwhile are kept.
    store.save(store.load().copy(scheduledReminders = refresh.reminders))
}
