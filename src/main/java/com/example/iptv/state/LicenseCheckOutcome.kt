package com.example.iptv.state

import com.example.iptv.data.LicenseResult

/** A settled license check — what to show and whether the stored key stays. */
class LicenseCheckOutcome(
    /** What the UI should show; `null` = inconclusive (keep the previous state). */
    val answer: LicenseResult?,
    /** Whether the stored key is kept. */
    val keepKey: Boolean,
    /** True when inconclusive because the check answered `unverified`. */
    val unverified: Boolean,
)
