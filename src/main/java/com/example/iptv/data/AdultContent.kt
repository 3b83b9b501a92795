package com.example.iptv.data

import java.time.LocalDate

/** Whether adult categories (and channels flagged adult) are hidden. */
data class AdultFilter(val hide: Boolean = true)

/** The 18+ rules: which category names are adult, and the age check that reveals them. */
object AdultContent {
    private const val MIN_AGE = 18L
    /**
     * Whole words only, so "Adults Only" matches and "XXL" does not. "18+" and "+18" match with or
     * without spaces.
     */
    private val adultName = Regex("""\b(adults?|xxx|porn\w*|erotic\w*)\b|18\s*\+|\+\s*18""", RegexOption.IGNORE_CASE)

    fun isAdultName(name: String): Boolean = adultName.containsMatchIn(name)

    /** Adult content is hidden until the user has revealed it. */
    fun hiding(adultRevealed: Boolean): Boolean = !adultRevealed

    /** True when day / month / year form a real date at least 18 years before today. */
    fun meetsAgeRequirement(day: String, month: String, year: String): Boolean {
        val birth = runCatching {
            // A non-number or an impossible date such as 31/02 throws here and is turned into
            // false.
            LocalDate.of(year.trim().toInt(), month.trim().toInt(), day.trim().toInt())
        }.getOrNull() ?: return false
        // Someone whose 18th birthday is today passes. A 29 February birth date reaches 18 on 28
        // February in non-leap years.
        return !birth.plusYears(MIN_AGE).isAfter(LocalDate.now())
    }
}
