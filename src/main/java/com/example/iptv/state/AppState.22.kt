package com.example.iptv.state

import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.IptvRepository
import com.example.iptv.data.NotificationKind
import com.example.iptv.data.NotificationRoute
import com.example.iptv.data.latestEpisodeTag
import com.example.iptv.data.showLocalNotification
import com.example.iptv.i18n.translate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.max

class AppState {
    private val scope: CoroutineScope
    private var whatsNewNotifiedAt: Long? = null
    private var whatsNewJob: Job? = null
    private val WHATS_NEW_ITEM_NOTIFICATIONS: Int

    // ---- What's new notifications -----------------------------------------

    /** Re-checks the [IptvRepository] for movies/series added in the last week and, when the newest of
     *  them is past the stored watermark, posts up to [WHATS_NEW_ITEM_NOTIFICATIONS] item notifications
     *  plus a summary. Runs at most once at a time; safe to call repeatedly. */
    fun checkWhatsNew() {
        val repo = repository ?: return
        // Only one check runs at a time. A finished job reports inactive, so a later call starts a
        // new check.
        if (whatsNewJob?.isActive == true) return
        whatsNewJob = scope.launch {
            // The window is 7 days, or 604800 seconds, before now.
            val cutoff = currentUnixSeconds() - 7L * 24L * 60L * 60L

            val movies = runCatching { repo.movies(null) }.getOrDefault(emptyList())
            val series = runCatching { repo.series(null) }.getOrDefault(emptyList())

            // Entries with no timestamp count as 0, so they always fall outside the window.
            val recentMovies = movies.filter { (it.added ?: 0L) >= cutoff }
            val recentSeries = series.filter { (it.lastModified ?: 0L) >= cutoff }
            val recentCount = recentMovies.size + recentSeries.size
            // Returning here leaves the watermark unchanged, even if older entries carry newer
            // stamps than the stored value.
            if (recentCount == 0) return@launch   // nothing in the window → nothing to do

            // Newest timestamp among all movies and series → the persisted watermark.
            val newestTs = max(
                movies.maxOfOrNull { it.added ?: 0L } ?: 0L,
                series.maxOfOrNull { it.lastModified ?: 0L } ?: 0L
            )

            // A stored value of zero or below is treated the same as no value: a baseline is
            // recorded and nothing is posted.
            val firstRun = whatsNewNotifiedAt == null || (whatsNewNotifiedAt ?: 0L) <= 0L
            if (firstRun) {
                // Baseline: record the newest without notifying.
                whatsNewNotifiedAt = newestTs
                persist()
                return@launch
            }
            val threshold = whatsNewNotifiedAt ?: 0L
            // The newest stamp covers all entries, not only recent ones, so any change of the
            // maximum counts as new.
            if (newestTs <= threshold) return@launch   // no genuinely new recents

            // Advance the watermark before notifying.
            whatsNewNotifiedAt = newestTs
            // The watermark is persisted before any notification is posted, so an exception while
            // notifying does not cause the same items to be posted again.
            persist()

            // Category id → name, used as each item's detail.
            val cats = (runCatching { repo.vodCategories() }.getOrDefault(emptyList()) +
                runCatching { repo.seriesCategories() }.getOrDefault(emptyList()))
                .associate { it.id to it.name }

            // Items are sorted newest first before the cap, so the cap keeps the newest. The
            // summary count still uses the uncapped recentCount.
            val items = (recentMovies.map { m ->
                NewItem(m.added ?: 0L, m.name, m.categoryId?.let { cats[it] }.orEmpty(), NotificationRoute.movie(m.streamId))
            } + recentSeries.map { s ->
                NewItem(s.lastModified ?: 0L, s.name, s.categoryId?.let { cats[it] }.orEmpty(), NotificationRoute.series(s.seriesId))
            }).sortedByDescending { it.added }
                .take(WHATS_NEW_ITEM_NOTIFICATIONS)

            // For series entries, replace the detail with the latest episode tag when one is known.
            // Movies pass through unchanged.
            val cappedItems = items.map { item ->
                val seriesId = item.route.takeIf { it.startsWith("show:") }
                    ?.removePrefix("show:")?.toIntOrNull()
                    ?: return@map item
                // When no tag is found, the series keeps its category name as the detail.
                val tag = latestEpisodeTag(repo, seriesId) ?: return@map item
                // The "{0}" placeholder in the translated text receives the episode tag.
                item.copy(detail = translate(language, "whatsnew_new_episode").replace("{0}", tag))
            }

            // One notification per item, keyed by its route.
            cappedItems.forEach { item ->
                showLocalNotification(item.route.hashCode(), item.name, item.detail, item.route, kind = NotificationKind.WhatsNew)
            }

            // Trailing summary: "N new" counting ALL recents, plus a line per notified item.
            showLocalNotification(
                id = "galraren_whatsnew".hashCode(),
                title = translate(language, "whatsnew_notif_title"),
                body = translate(language, "whatsnew_notif_body").replace("{0}", recentCount.toString()),
                route = "whatsnew",
                lines = cappedItems.map { it.label() },
                kind = NotificationKind.WhatsNew,
                summary = true
            )
        }
    }
}
