package com.example.iptv

import com.example.iptv.state.AppState

import kotlinx.coroutines.delay

/** Wall-clock ticker for the top bar: refresh clock + date labels once a second. */
internal suspend fun runClock(state: AppState) {
    // Runs until the calling coroutine is cancelled.
    while (true) {
        val parts = currentDateTimeParts()
        state.clock = formatClockLabel(parts)
        state.dateLabel = formatDateLabel(parts)
        // Ticks are one second after each update finishes, so labels may drift slightly from exact
        // second boundaries.
        delay(1000)
    }
}
