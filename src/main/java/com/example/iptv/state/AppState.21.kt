package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.ExactAlarmCapability
import com.example.iptv.data.armReminderAlarm
import com.example.iptv.data.cancelReminderAlarm
import com.example.iptv.data.exactAlarmCapability
import com.example.iptv.data.normalizeForMatch
import com.example.iptv.data.refreshReminders
import com.example.iptv.data.xmltvUrlForXtream
import com.example.iptv.domain.XtreamCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AppState {
    private val scope: CoroutineScope = MainScope()
    private var activeContentSource: String? = null
    private var reminderJob: Job? = null

    /**
     * Opens a series detail page by ID, resolving the series from the
     * repository's full list. [browseOpenCategory] is set alongside it so
     * the browse screen opens on the series' category.
     */
    fun openSeriesInCategory(seriesId: Int) {
        val repo = repository ?: return
        scope.launch {
            // A failed series fetch is treated as an empty list, so the call quietly does nothing.
            val series = runCatching { repo.series(null) }.getOrDefault(emptyList())
            val resolved = series.firstOrNull { it.seriesId == seriesId } ?: return@launch
            // The browse category is set only when the series has one. It is set before the screen
            // changes.
            resolved.categoryId?.let { browseOpenCategory = "series" to it }
            screen = Screen.SeriesDetail(
                seriesId = resolved.seriesId,
                name = resolved.name,
                cover = resolved.cover,
                returnTo = Screen.SeriesBrowse(),
            )
        }
    }

    /**
     * Clears the Follow inbox.
     */
    fun clearFollowInbox() {
        // Skips the persist when there is nothing to clear.
        if (followInbox.isEmpty()) return
        followInbox = emptyList()
        persist()
    }

    /**
     * The active Xtream session as the reminder scanner's own credential
     * type, or null when there is none.
     */
    private val activeXtreamCredentials: XtreamCredentials?
        get() {
            // Prefers the saved profile matching the active username and falls back to the saved
            // credentials. With neither, there is no Xtream session.
            val active = profiles.firstOrNull { it.username == activeProfileUsername } ?: savedCredentials ?: return null
            return XtreamCredentials(
                active.host, active.port, active.username, active.password, active.useHttps,
            )
        }

    /**
     * Whether reminders are usable at all: Xtream source plus a scheduling
     * capability.
     */
    val remindersSupported: Boolean
        get() =
            activeXtreamCredentials != null &&
                exactAlarmCapability() !=
                ExactAlarmCapability.UNSUPPORTED

    /**
     * Adds an alert term, unless an equivalent one already exists, and
     * scans immediately.
     */
    fun addReminderKeyword(keyword: String) {
        val term = keyword.trim()
        if (term.isEmpty()) return
        // Duplicates are judged on the normalized form, but the trimmed original text is what gets
        // stored. A term that normalizes to empty is rejected even if its trimmed text is not
        // empty.
        val normalized = normalizeForMatch(term)
        if (normalized.isEmpty()) return
        if (reminderKeywords.any {
                normalizeForMatch(it) == normalized
            }
        ) {
            return
        }
        reminderKeywords = reminderKeywords + term
        persist()
        refreshRemindersNow()
    }

    /**
     * Removes an alert term. With no terms left, every scheduled reminder
     * is cancelled and dropped; otherwise the scanner runs again.
     */
    fun removeReminderKeyword(keyword: String) {
        // Removal matches the stored text exactly, not its normalized form.
        if (keyword !in reminderKeywords) return
        reminderKeywords = reminderKeywords - keyword
        persist()
        if (reminderKeywords.isEmpty()) {
            // Nothing left to watch — drop the whole batch without a guide round-trip.
            scheduledReminders.forEach { cancelReminderAlarm(it.id) }
            scheduledReminders = emptyList()
            remindersNoGuide = false
            // The second persist stores the cleared reminder batch, which the earlier persist ran
            // before.
            persist()
        } else {
            refreshRemindersNow()
        }
    }

    /**
     * Changes the lead time and re-arms the existing batch at the new
     * lead.
     */
    fun updateReminderLead(minutes: Int) {
        // The lead is kept within 1 to 120 minutes; for example, 0 becomes 1 and 300 becomes 120.
        // The early return compares against the clamped value, so a repeated out-of-range request
        // re-arms nothing.
        val clamped = minutes.coerceIn(1, 120)
        if (clamped == reminderLeadMinutes) return
        reminderLeadMinutes = clamped
        persist()
        val now = currentUnixSeconds()
        // Existing alarms are re-armed at the new lead without a rescan. All of them share one
        // "now" so that they are timed consistently.
        scheduledReminders.forEach {
            armReminderAlarm(it, clamped, language, now)
        }
    }

    /**
     * Runs the reminder scanner now and stores its result. Single-flight;
     * no-op without an Xtream session, a content source or terms.
     */
    fun refreshRemindersNow() {
        val repo = repository ?: return
        val creds = activeXtreamCredentials ?: return
        val source = activeContentSource ?: return
        if (reminderKeywords.isEmpty()) return
        // Single-flight: a second call while a scan runs is dropped, not queued, so terms added
        // mid-scan wait for the next call.
        if (reminderJob?.isActive == true) return
        reminderJob =
            scope.launch {
                remindersScanning = true
                try {
                    val result =
                        refreshReminders(
                            repo = repo,
                            xmltvUrl = xmltvUrlForXtream(creds),
                            keywords = reminderKeywords,
                            leadMinutes = reminderLeadMinutes,
                            source = source,
                            existing = scheduledReminders,
                            language = language,
                        )
                    // A source switch mid-fetch invalidates the result.
                    if (activeContentSource == source) {
                        scheduledReminders = result.reminders
                        remindersNoGuide = !result.guideFound
                        persist()
                    }
                } finally {
                    remindersScanning = false
                }
            }
    }
}
