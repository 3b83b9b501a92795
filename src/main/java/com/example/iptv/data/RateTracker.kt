package com.example.iptv.data

import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Turns a growing byte counter into a smoothed bytes/second figure. Samples are
 * taken at most once per second against a [TimeSource], and a short
 * exponential moving average hides the burstiness of chunked downloads.
 *
 * Sampling cadence is TIME-based rather than call-count-based, so it is robust
 * to the caller ticking faster than once per second.
 */
class RateTracker(private val timeSource: TimeSource = TimeSource.Monotonic) {
    private var mark: TimeMark = timeSource.markNow()
    /**
     * -1 marks "no reading yet", so the first sample call only sets the anchor.
     */
    private var lastBytes = -1L
    // The byte total at the last reset. A window only updates the rate once
    // the anchor has moved past this value.
    private var startBytes = -1L
    private var ema = 0.0

    /**
     * Returns the current smoothed rate. When at least one second has elapsed
     * since the anchor, the window is measured and the anchor re-pinned;
     * otherwise the cached rate is returned unchanged. A first sample, or a
     * counter that went backwards, resets the anchor.
     */
    fun sample(downloaded: Long): Long {
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        // A counter that went backwards, such as a restarted download, would give a negative rate,
        // so the anchor is reset instead.
        if (lastBytes < 0 || downloaded < lastBytes) {
            lastBytes = downloaded
            startBytes = downloaded
            mark = timeSource.markNow()
            // The first reading after a reset has no window to measure, so
            // the cached figure is returned.
            return ema.toLong()
        }
        // elapsedMs is at least 1000 from here on, so the division cannot be by zero.
        if (elapsedMs < 1_000) return ema.toLong()
        // Right after a reset lastBytes equals startBytes. The first full window therefore only
        // re-pins the anchor and leaves the rate unchanged.
        val grew = lastBytes > startBytes
        val instant = (downloaded - lastBytes) * 1000.0 / elapsedMs
        // The anchor is re-pinned on every measured window.
        lastBytes = downloaded
        mark = timeSource.markNow()
        if (!grew) return ema.toLong()
        // The first real window seeds the average directly. After that, with ema 1000 and instant
        // 2000, the result is 1000*0.6 + 2000*0.4 = 1400.
        ema = if (ema <= 0.0) instant else ema * 0.6 + instant * 0.4
        return ema.toLong()
    }
}
