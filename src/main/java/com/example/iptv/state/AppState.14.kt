package com.example.iptv.state

import com.example.iptv.currentDateTimeParts
import com.example.iptv.currentUnixSeconds
import com.example.iptv.data.AppNotice
import com.example.iptv.data.LicenseResult
import com.example.iptv.data.StoreBuild
import com.example.iptv.data.crossAppNoticeRoute
import com.example.iptv.data.obsoleteUpdateNoticeIds
import com.example.iptv.data.otherDevicesNoticeRoute
import com.example.iptv.data.otherPlatforms
import com.example.iptv.data.shouldAnnounceUpdate
import com.example.iptv.data.shouldClearTrialKeyNotice
import com.example.iptv.data.shouldShowOnce
import com.example.iptv.data.shouldShowTrialKeyNotice
import com.example.iptv.data.updateNoticeId
import com.example.iptv.data.updateNoticeRoute
import com.example.iptv.data.validatePin
import com.example.iptv.data.fetchBrandConfig
import com.example.iptv.domain.Channel
import com.example.iptv.formatShortDateTime
import com.example.iptv.i18n.Language
import com.example.iptv.i18n.translate
import com.example.iptv.isDesktopPlatform
import com.example.iptv.isTvPlatform
import com.example.iptv.oneKeyCoversBothApps
import com.example.iptv.theme.AppThemes
import com.example.iptv.theme.parseHexColor
import com.example.iptv.ui.screens.showBothAppsPanel

// AppState members for notice handling, standing notices, brand and accent settings,
// the access PIN check and favourite channels.
// Members used here that are declared elsewhere in the class:
//   var lastRefreshLabel: String
//   var refreshing: Boolean
//   var favoriteChannelIds: Set<Int>
//   var notices: List<AppNotice> (private set)
//   var accessGranted: Boolean
//   var accessPinRequired: Boolean
//   val licenseStatus: String
//   var licenseActivationRequired: Boolean
//   val updateRequired: Boolean
//   val brandId: String
//   var brandName: String?
//   var brandLogoLetter: String?
//   var brandAccent: String?
//   var userAccent: String?
//   val licenseNeverChecked: Boolean
//   val demoMode: Boolean
//   private fun applyLicense(result: LicenseResult)
//   private fun pushNotice(n: AppNotice)
//   fun dismissNotice(id: String)
//   private fun scheduleSyncPush()
//   fun persist()
class AppState {
    internal var favChannelChangedAt: Map<Int, Long> = emptyMap()
    internal var favChannelNames: Map<Int, String> = emptyMap()
    // Latest version an update notice was announced for; blank when none.
    private var updateNoticeVersion: String = ""
    // When each standing notice was first shown (unix seconds); null until then, so each
    // is shown at most once.
    private var crossAppNoticeAt: Long? = null
    private var otherDevicesNoticeAt: Long? = null
    private var bothAppsNoticeAt: Long? = null
    // Install id used to decide whether one key covers both apps here.
    private var deviceId: String = ""
    // Time of the last license check, used for the offline grace window.
    private var licenseCheckedAt: Long? = null
    // True while refreshStandingNotices makes several notice changes in one go.
    private var batchingNotices = false

    /**
     * Marks every notice read by default; unknown ids are ignored.
     */
    fun markNoticesRead(ids: List<String> = notices.map { it.id }) {
        val shown = ids.toSet()
        // No change → leave the list untouched so an already-read inbox doesn't fire
        // persist() on a no-op call.
        if (notices.none { !it.read && it.id in shown }) return
        notices = notices.map { if (!it.read && it.id in shown) it.copy(read = true) else it }
        persist()
    }

    private fun repointNotices(linksOut: Boolean, ourOwnBrand: Boolean) {
        val wanted = mapOf(
            "cross_app" to crossAppNoticeRoute(linksOut, StoreBuild.siblingListingUrl, ourOwnBrand),
            "other_devices" to otherDevicesNoticeRoute(linksOut, ourOwnBrand),
            "both_apps" to null,
        )
        val updateRoute = updateNoticeRoute(linksOut, StoreBuild.listingUrl, ourOwnBrand)
        val repointed = notices.map { n ->
            val want = when {
                // Any id starting with "update_" takes the current update route, whatever version
                // it names.
                n.id.startsWith("update_") -> updateRoute
                n.id in wanted -> wanted[n.id]
                else -> return@map n
            }
            // Copies only rows whose route differs, so a list that needs no change stays equal to
            // the old one.
            if (n.route == want) n else n.copy(route = want)
        }
        // Assigns only on a real change, so the comparison in refreshStandingNotices sees no
        // change when nothing moved.
        if (repointed != notices) notices = repointed
    }

    // Pushes the standing notices that are due plus a new-version update notice, each
    // shown at most once, and drops ones that no longer apply. Runs after a license check.
    internal fun refreshStandingNotices(
        result: LicenseResult,
        ourOwnBrand: Boolean = brandId.isBlank() && brandName.isNullOrBlank(),
    ) {
        // Demo mode never pushes, prunes or re-points notices and never sets a once-only mark.
        if (demoMode) return
        // Batched so the several changes below end in at most one persist().
        val noticesBefore = notices
        val marksBefore = marksSnapshot()
        batchingNotices = true
        // The finally clears the batching flag even if a step below throws, so later notice
        // changes are not left batched for good.
        try {
        val now = currentUnixSeconds()
        val linksOut = StoreBuild.linksOut
        val latest = result.latestVersion.trim()
        val announce = shouldAnnounceUpdate(
            currentRaw = "1.0.35",
            latest = latest,
            lastNoticedVersion = updateNoticeVersion,
            storeJustVerifiedNewer = updateRequired,
            silentVariant = result.latestVariant,
        )
        val onTrial = result.status == "trial"
        // Re-point stored notices to the build's current destinations.
        repointNotices(linksOut, ourOwnBrand)
        val ids = notices.map { it.id }
        // Prune superseded update rows.
        for (stale in obsoleteUpdateNoticeIds(ids, "1.0.35", if (announce) updateNoticeId(latest) else "")) dismissNotice(stale)
        if (shouldClearTrialKeyNotice(onTrial, notices.any { it.id == "both_apps" })) dismissNotice("both_apps")
        // Branded builds drop promo rows left over from an unbranded install.
        if (!ourOwnBrand) {
            // Re-read after the pruning above, because dismissNotice may already have removed some
            // of these rows.
            val present = notices.map { it.id }
            listOf("cross_app", "other_devices", "both_apps").forEach { if (it in present) dismissNotice(it) }
        }
        if (announce) {
            // Recorded before the push so this version is passed as lastNoticedVersion next time
            // and is not announced twice.
            updateNoticeVersion = latest
            pushNotice(
                AppNotice(
                    id = updateNoticeId(latest), kind = "update",
                    title = translate(Language.EN, "notif_update_title"),
                    body = translate(Language.EN, "notif_update_body").replace("{0}", latest),
                    titleKey = "notif_update_title", bodyKey = "notif_update_body", bodyArg = latest,
                    route = updateNoticeRoute(linksOut, StoreBuild.listingUrl, ourOwnBrand),
                    key = now,
                )
            )
        }
        val crossAppRoute = crossAppNoticeRoute(linksOut, StoreBuild.siblingListingUrl, ourOwnBrand)
        // The third argument keeps the notice back while no sibling route resolves; it can then
        // fire on a later run.
        if (shouldShowOnce(ourOwnBrand, crossAppNoticeAt != null, crossAppRoute != null)) {
            // Only shown once the sibling's listing can be resolved.
            crossAppNoticeAt = now
            pushNotice(
                AppNotice(
                    id = "cross_app", kind = "tip",
                    title = translate(Language.EN, "notif_cross_app_title").replace("{0}", "Galraren Pro"),
                    body = translate(Language.EN, "notif_cross_app_body"),
                    titleKey = "notif_cross_app_title", bodyKey = "notif_cross_app_body", bodyArg = "Galraren Pro",
                    route = crossAppRoute,
                    key = now,
                )
            )
        }
        if (shouldShowOnce(ourOwnBrand, otherDevicesNoticeAt != null, true)) {
            otherDevicesNoticeAt = now
            val platforms = otherPlatforms(isTvPlatform(), isDesktopPlatform())
            pushNotice(
                AppNotice(
                    id = "other_devices", kind = "tip",
                    title = translate(Language.EN, "notif_other_devices_title"),
                    body = translate(Language.EN, "notif_other_devices_body").replace("{0}", platforms),
                    titleKey = "notif_other_devices_title", bodyKey = "notif_other_devices_body", bodyArg = platforms,
                    route = otherDevicesNoticeRoute(linksOut, ourOwnBrand),
                    key = now,
                )
            )
        }
        // Decides whether this install shares one key with the sibling app, taking the brand and
        // whether a license check has ever run into account.
        val sameKeyHere = showBothAppsPanel(
            oneKeyCoversBothApps(deviceId),
            brandId = brandId, brandName = brandName, licenseNeverChecked = licenseNeverChecked,
        )
        // Pushed only on trial, and only once; the earlier shouldClearTrialKeyNotice step drops it
        // again when it no longer applies.
        if (shouldShowTrialKeyNotice(onTrial, sameKeyHere, bothAppsNoticeAt != null)) {
            bothAppsNoticeAt = now
            pushNotice(
                AppNotice(
                    id = "both_apps", kind = "tip",
                    title = translate(Language.EN, "notif_both_apps_title"),
                    body = translate(Language.EN, "s_activation_both_apps"),
                    titleKey = "notif_both_apps_title", bodyKey = "s_activation_both_apps",
                    route = null, key = now,
                )
            )
        }
        } finally {
            batchingNotices = false
        }
        // Compares both the notice list and the once-only marks against their values on entry, so
        // a run that only sets a mark (for example a new updateNoticeVersion) still persists, and
        // a run that changes nothing writes nothing.
        if (notices != noticesBefore || marksSnapshot() != marksBefore) persist()
    }

    /**
     * Holds the once-only marks in a fixed order so two snapshots compare field by field.
     */
    private fun marksSnapshot() = listOf(
        updateNoticeVersion, crossAppNoticeAt, otherDevicesNoticeAt, bothAppsNoticeAt,
    )

    // Drops every "this once-only notice already fired" mark so the standing notices can
    // fire again.
    internal fun forgetStandingNoticeMarks() {
        updateNoticeVersion = ""
        crossAppNoticeAt = null
        otherDevicesNoticeAt = null
        bothAppsNoticeAt = null
        // Persists straight away so the cleared marks survive a restart even if no refresh
        // follows.
        persist()
    }

    // Test-only: drive the notice and license paths directly.
    internal fun pushNoticeForTest(n: AppNotice) = pushNotice(n)
    internal fun applyLicenseForTest(result: LicenseResult) = applyLicense(result)

    // Fetches the brand config and applies any non-blank name, logo letter and accent.
    private suspend fun refreshBrandIfNeeded() {
        if (brandId.isBlank()) return
        // A failed or empty fetch leaves every brand field as it was.
        val brand = fetchBrandConfig(brandId) ?: return
        // Blank fields never overwrite values already held, so a partial config keeps the rest.
        if (brand.displayName.isNotBlank()) brandName = brand.displayName
        if (brand.logoLetter.isNotBlank()) brandLogoLetter = brand.logoLetter
        if (brand.accentColor.isNotBlank()) {
            brandAccent = brand.accentColor
            applyBrandAccent()
        }
    }

    // A user-chosen accent wins over the brand accent; neither clears the override.
    private fun applyBrandAccent() {
        // With neither accent set, or a colour parseHexColor rejects, whatever null means to
        // applyAccentOverride is passed.
        AppThemes.applyAccentOverride((userAccent ?: brandAccent)?.let { parseHexColor(it) })
    }

    fun applyUserAccent(hex: String?) {
        // Passing null removes the user choice and falls back to the brand accent.
        userAccent = hex
        applyBrandAccent()
        persist()
    }

    // Re-derives whether activation is required, allowing for the offline grace window
    // since the last license check.
    private fun applyOfflineGrace() {
        val now = currentUnixSeconds()
        // Uses the time of the last check and the current time; a null check time is passed
        // through to offlineGateRequired as is.
        licenseActivationRequired = offlineGateRequired(licenseStatus, licenseCheckedAt, now)
    }

    // Access PIN gate: checks the entered PIN with the server.
    suspend fun submitAccessPin(pin: String): Boolean {
        // Surrounding whitespace is trimmed before the PIN is sent.
        val entered = pin.trim()
        // A null reply from validatePin, as well as a false pinOk, counts as a rejected PIN;
        // nothing is changed on failure.
        val ok = validatePin(entered)?.pinOk == true
        if (ok) {
            accessGranted = true
            accessPinRequired = false
            // Remembered for the rest of this process.
            accessGrantedThisProcess = true
        }
        return ok
    }

    fun markDataLoaded() {
        refreshing = false
        lastRefreshLabel = "Updated ${formatShortDateTime(currentDateTimeParts())}"
    }

    // ---------- Actions ----------
    fun toggleFavorite(channel: Channel) {
        val id = channel.streamId
        // Keep the channel's name and stamp the change time for cross-device sync.
        favChannelNames = if (favoriteChannelIds.contains(id))
            favChannelNames - id else favChannelNames + (id to channel.name)
        // The time is stamped on both add and remove, so a removal also carries a change time for
        // sync.
        favChannelChangedAt = favChannelChangedAt + (id to currentUnixSeconds())
        favoriteChannelIds =
            if (favoriteChannelIds.contains(id)) favoriteChannelIds - id else favoriteChannelIds + id
        // Persists locally before scheduling the sync push.
        persist()
        scheduleSyncPush()
    }
}
