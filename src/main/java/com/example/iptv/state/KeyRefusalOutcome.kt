package com.example.iptv.state

import com.example.iptv.data.LicenseResult

/** What a refused key settles to: the answer to show and whether the stored key stays. */
class KeyRefusalOutcome(
    val answer: LicenseResult,
    val keepKey: Boolean,
)
