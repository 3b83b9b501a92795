package com.example.iptv.data

/** Route to our own store listing. */
const val NOTICE_ROUTE_LISTING_SELF = "notice:listing-self"

/** Route to the sibling app's store listing (the cross-app notice). */
const val NOTICE_ROUTE_LISTING_SIBLING = "notice:listing-sibling"

/** Route to the download page. */
const val NOTICE_ROUTE_DOWNLOAD = "notice:download"

/**
 * Stored update ids are this prefix followed by the trimmed version, e.g. "update_2.4.1".
 */
const val NOTICE_ID_UPDATE_PREFIX = "update_"

const val NOTICE_ID_CROSS_APP = "cross_app"

const val NOTICE_ID_OTHER_DEVICES = "other_devices"

const val NOTICE_ID_BOTH_APPS = "both_apps"

/** True for a route this family of standing notices uses. */
fun isStandingNoticeRoute(route: String): Boolean =
    route == NOTICE_ROUTE_LISTING_SELF || route == NOTICE_ROUTE_LISTING_SIBLING ||
        route == NOTICE_ROUTE_DOWNLOAD

/** Notice id for an available app update at [version]. */
fun updateNoticeId(version: String): String = "${NOTICE_ID_UPDATE_PREFIX}${version.trim()}"

/** Which stored `update_<version>` ids are obsolete and should be dismissed; [keeping] is never among them. */
fun obsoleteUpdateNoticeIds(noticeIds: List<String>, appVersion: String, keeping: String): List<String> =
    noticeIds
        .filter { it.startsWith(NOTICE_ID_UPDATE_PREFIX) }
        .filter { it != keeping }
        // With nothing to keep, an id for a version newer than the running app
        // is still pending and is not dismissed.
        .filter { !(keeping.isBlank() && compareVersions(appVersion, it.removePrefix(NOTICE_ID_UPDATE_PREFIX)) < 0) }

/**
 * "Android TV · LG · Samsung · Roku · Windows · macOS", leaving out Android TV
 * when [onTelevision] and the desktop systems when [onDesktop].
 */
fun otherPlatforms(onTelevision: Boolean, onDesktop: Boolean): String =
    listOf(
        "Android TV".takeIf { !onTelevision },
        "LG",
        "Samsung",
        "Roku",
        "Windows · macOS".takeIf { !onDesktop },
    ).filterNotNull().joinToString(" · ")

/**
 * True for a version string worth building an update notice from:
 * bare digits and dots, at least one digit.
 */
fun isReadableVersion(version: String): Boolean {
    // Surrounding whitespace is tolerated here, matching the trim applied by updateNoticeId.
    val text = version.trim()
    // A digit is required so that "." or "..." is rejected even though every character is allowed;
    // "" and "   " fail the emptiness check first.
    return text.isNotEmpty() && text.any(Char::isDigit) && text.all { it.isDigit() || it == '.' }
}

/**
 * Whether the "X.Y.Z available" update notice should be shown.
 *
 * Shown when the served version is newer, it has not already been announced,
 * it is not a mandatory-update case, and [answeredVariant] ("" = not read)
 * names our own edition.
 */
fun shouldAnnounceUpdate(
    appVersion: String,
    latestVersion: String,
    lastAnnounced: String,
    updateRequired: Boolean,
    answeredVariant: String = "",
    ourVariant: String = "free",
): Boolean {
    // The mandatory-update case takes priority over every other condition, so no optional notice
    // competes with it.
    if (updateRequired) return false
    // A blank answer means the variant was not read and does not block; any other value must equal
    // ourVariant after trimming, e.g. " free " passes but "pro" does not.
    if (answeredVariant.isNotBlank() && answeredVariant.trim() != ourVariant) return false
    if (!isReadableVersion(latestVersion)) return false
    // Equal to or older than the last announced version means it was already shown; with
    // latestVersion "2.1" and lastAnnounced "2.1" nothing new is announced.
    if (lastAnnounced.isNotBlank() && compareVersions(latestVersion, lastAnnounced) <= 0) return false
    // Only a strictly newer served version is announced, so a running build at or ahead of it
    // stays quiet.
    return compareVersions(appVersion, latestVersion) < 0
}

/** Which route (if any) the update notice carries. */
fun updateNoticeRoute(linksOut: Boolean, selfListing: String, ourOwnBrand: Boolean): String? = when {
    // Other brands get no route at all, even when a listing or download link exists.
    !ourOwnBrand -> null
    // Linking out takes precedence over the listing: with both available the notice routes to the
    // download page.
    linksOut -> NOTICE_ROUTE_DOWNLOAD
    selfListing.isNotBlank() -> NOTICE_ROUTE_LISTING_SELF
    else -> null
}

/** Which route (if any) the cross-app notice carries. */
fun crossAppNoticeRoute(linksOut: Boolean, siblingListing: String, ourOwnBrand: Boolean): String? = when {
    // Same precedence as updateNoticeRoute, but pointing at the sibling listing.
    !ourOwnBrand -> null
    linksOut -> NOTICE_ROUTE_DOWNLOAD
    siblingListing.isNotBlank() -> NOTICE_ROUTE_LISTING_SIBLING
    else -> null
}

/** Which route (if any) the other-devices notice carries; only offered on our own brand. */
fun otherDevicesNoticeRoute(linksOut: Boolean, ourOwnBrand: Boolean): String? =
    if (linksOut && ourOwnBrand) NOTICE_ROUTE_DOWNLOAD else null

/** Show-once policy: our own brand, not yet shown, and somewhere to send the user. */
fun shouldShowOnce(ourOwnBrand: Boolean, alreadyShown: Boolean, hasDestination: Boolean): Boolean =
    ourOwnBrand && !alreadyShown && hasDestination

/** Whether the trial-key notice (local id [NOTICE_ID_OTHER_DEVICES]) should be shown. */
fun shouldShowTrialKeyNotice(onTrial: Boolean, sameKeyCoversBothApps: Boolean, alreadyShown: Boolean): Boolean =
    onTrial && sameKeyCoversBothApps && !alreadyShown

/** Whether the trial-key notice should be removed because we are no longer on a trial. */
fun shouldClearTrialKeyNotice(onTrial: Boolean, inList: Boolean): Boolean = !onTrial && inList

/** Whether the download page can be opened directly (not on a television). */
fun opensDownloadPage(linksOut: Boolean, onTelevision: Boolean): Boolean = linksOut && !onTelevision

/** Whether the download address is printed instead, on a television. */
fun printsDownloadAddress(linksOut: Boolean, onTelevision: Boolean): Boolean =
    linksOut && onTelevision

/** Whether a notice with [route] has anywhere to send the user when tapped. */
fun noticeIsTappable(
    route: String?,
    onTelevision: Boolean,
    linksOut: Boolean,
    selfListing: String,
    siblingListing: String,
): Boolean = when (route) {
    // The download route counts as tappable only off a television; on a television the address is
    // printed instead, so the notice itself does nothing when tapped.
    NOTICE_ROUTE_DOWNLOAD -> opensDownloadPage(linksOut, onTelevision)
    NOTICE_ROUTE_LISTING_SELF -> selfListing.isNotBlank()
    NOTICE_ROUTE_LISTING_SIBLING -> siblingListing.isNotBlank()
    else -> false
}
