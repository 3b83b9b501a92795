package com.example.iptv

import com.example.iptv.state.AppState

import kotlinx.coroutines.delay

/**
 * Follow-tracker loop: once a repository is loaded, seed the follows, check
 * what's new and due reminders, then re-check follows periodically.
 */
internal suspend fun runFollowsChecks(state: AppState) {
    // Without a repository the loop never starts; nothing retries it here.
    state.repository ?: return
    state.seedNewCategoryFollows()
    state.seedFavoriteFollows()
    state.checkWhatsNew()
    state.refreshRemindersNow()
    // Short pause before the first follow check.
    delay(8000)
    while (true) {
        state.checkFollowsNow()
        // 30 × 60,000 ms = 1,800,000 ms; loops until cancelled.
        delay(30 * 60_000L) // re-evaluate every 30 min while the app runs
    }
}
