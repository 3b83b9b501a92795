package com.example.iptv.state

import com.example.iptv.data.LicenseResult
import com.example.iptv.data.isUsable

/**
 * 259200 seconds is 3 days; a trial status checked longer ago than this must validate online
 * again.
 */
private const val TRIAL_OFFLINE_GRACE_SECONDS = 259200L
/**
 * 2592000 seconds is 30 days, the offline window for an active status.
 */
private const val ACTIVE_OFFLINE_GRACE_SECONDS = 2592000L

const val KEY_LAPSED_REASON = "expired"

/**
 * Settles a license check into an outcome:
 *  - `check()` returns `null` or an `unverified` answer → inconclusive: no answer, key kept.
 *  - no stored key, or a usable answer                 → that answer, key kept.
 *  - a stored key was refused                           → the trial check is asked as a fallback
 *                                                          (an `unverified` trial answer counts as
 *                                                          none) and [afterKeyRefusal] decides.
 */
suspend fun settleLicenseCheck(
    hadKey: Boolean,
    check: suspend () -> LicenseResult?,
    trialCheck: suspend () -> LicenseResult?,
): LicenseCheckOutcome {
    val first = check()
    if (first == null || first.reason == "unverified") {
        // Inconclusive keeps the key; unverified is true only when check() answered rather than
        // returned null.
        return LicenseCheckOutcome(answer = null, keepKey = true, unverified = first != null)
    }
    // Without a stored key there is nothing to drop, so even an unusable answer is shown as is.
    if (!hadKey || first.isUsable()) {
        return LicenseCheckOutcome(answer = first, keepKey = true, unverified = false)
    }
    // An unverified trial answer is treated as no answer, so it can never replace the key's own
    // result.
    val trial = trialCheck()?.takeIf { it.reason != "unverified" }
    val refusal = afterKeyRefusal(first, trial)
    return LicenseCheckOutcome(answer = refusal.answer, keepKey = refusal.keepKey, unverified = false)
}

/**
 * Decides the outcome once the stored key was refused. A usable trial answer wins and drops the
 * key; otherwise the key's own answer is shown, and the key is kept only when it lapsed or the
 * answer was `unverified`.
 */
fun afterKeyRefusal(keyAnswer: LicenseResult, trialAnswer: LicenseResult?): KeyRefusalOutcome {
    if (trialAnswer != null && trialAnswer.isUsable()) {
        return KeyRefusalOutcome(answer = trialAnswer, keepKey = false)
    }
    return KeyRefusalOutcome(
        answer = keyAnswer,
        keepKey = keyAnswer.reason == KEY_LAPSED_REASON || keyAnswer.reason == "unverified",
    )
}

/**
 * Whether the app must validate online before starting. `active` and `trial` statuses are trusted
 * offline for their grace windows since the last check; `expired` and `invalid` always require it.
 * Any other status is trusted only when it is non-blank and has been checked at some point.
 */
fun offlineGateRequired(
    status: String?,
    lastCheckedAt: Long?,
    now: Long,
): Boolean {
    // A missing timestamp counts as 0, which forces online validation for active and trial.
    val last = lastCheckedAt ?: 0L
    return when (status) {
        "active" -> last <= 0L || now - last >= ACTIVE_OFFLINE_GRACE_SECONDS
        "expired" -> true
        "trial" -> last <= 0L || now - last >= TRIAL_OFFLINE_GRACE_SECONDS
        "invalid" -> true
        else -> lastCheckedAt == null || status.isNullOrBlank()
    }
}

/**
 * "The two apps" panel: shown only where one key covers both apps, on an unbranded
 * build, and once a license check has happened.
 */
internal fun showBothAppsPanel(
    sharedDeviceId: Boolean,
    brandId: String,
    brandName: String?,
    neverChecked: Boolean,
): Boolean {
    // A device id that does not share one key across both apps, or any brand id, rules the panel
    // out before the brand name or check history is looked at.
    if (!sharedDeviceId || brandId.isNotBlank()) return false
    // Offline first-run has nothing to claim yet.
    return brandName.isNullOrBlank() && !neverChecked
}
