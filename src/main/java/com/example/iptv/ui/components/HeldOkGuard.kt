package com.example.iptv.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlin.time.TimeSource

/**
 * Once a long-press has been claimed, swallows the key repeats of the same
 * held OK so they don't trigger a click.
 *
 * A press belongs to the hold when the platform reports it as a repeat, or,
 * without such a hint, when it comes no later than [REPEAT_GAP_MS] after the
 * hold's release. The armed state expires when no OK event arrived for
 * [SAFETY_MS].
 *
 * The clock is injected so the sequence is unit-testable.
 */
class HeldOkGuard(private val now: () -> Long = ::monotonicMillis) {
    private var down = false
    private var armed = false
    private var lastOkAt = 0L
    /** When the armed hold's OK was last released; null until then. */
    private var releasedAt: Long? = null

    companion object {
        val OK_KEYS = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.Spacebar)
        const val SAFETY_MS = 3_000L
        const val REPEAT_GAP_MS = 150L
    }

    val isArmed: Boolean
        get() = armed && now() - lastOkAt <= SAFETY_MS

    /** Arms the guard while an OK press is still held and not expired. */
    fun arm() {
        val t = now()
        // Only an OK press that is still held and seen within SAFETY_MS can be claimed; a stale or
        // released press leaves the guard unarmed.
        if (down && t - lastOkAt <= SAFETY_MS) {
            armed = true
            releasedAt = null
            lastOkAt = t
        }
    }

    /**
     * Evaluates an OK key event, returning true to swallow it. [repeat] and
     * [canceled] are platform hints — pass null and the release timing is
     * used instead.
     */
    fun onKey(
        key: Key,
        type: KeyEventType,
        repeat: Boolean? = null,
        canceled: Boolean? = null,
    ): Boolean {
        val t = now()
        if (key !in OK_KEYS) {
            // A different key ends the hold.
            if (type == KeyEventType.KeyDown) {
                armed = false
                down = false
            }
            return false
        }
        // Expiry is checked before the event is judged, so a press after 3,000 ms of silence
        // counts as fresh.
        if (armed && t - lastOkAt > SAFETY_MS) armed = false
        when (type) {
            KeyEventType.KeyDown -> {
                val auto = armed && (
                    when (repeat) {
                        true -> true
                        false -> false
                        // No platform hint: a repeat unless it follows a
                        // release by more than REPEAT_GAP_MS.
                        null -> {
                            val u = releasedAt
                            // With no release recorded the held key is still down, so the press is
                            // a repeat; after a release at 1,000 ms, a press at 1,140 ms is
                            // swallowed and one at 1,200 ms is not.
                            u == null || t - u <= REPEAT_GAP_MS
                        }
                    }
                    )
                // Any press judged not to be a repeat disarms, so the next click after the hold
                // goes through.
                if (!auto) armed = false // a fresh deliberate press
                down = true
                lastOkAt = t
                releasedAt = null
                return auto
            }
            KeyEventType.KeyUp -> {
                // Releases also refresh lastOkAt, so SAFETY_MS counts from the last OK event of
                // either kind.
                lastOkAt = t
                when (canceled) {
                    true -> Unit // platform-cancelled release; keep the guard armed
                    false -> {
                        // A completed press ends the hold.
                        down = false
                        armed = false
                    }
                    null -> {
                        // Armed state is kept here so repeats arriving within REPEAT_GAP_MS after
                        // this release are still swallowed.
                        down = false
                        // Without a hint, remember when an armed hold was released.
                        if (armed) releasedAt = t
                    }
                }
                return false
            }
            else -> return false
        }
    }
}

/**
 * Taken once at class load; millis are relative to it, so only differences between readings have
 * meaning.
 */
private val clockOrigin = TimeSource.Monotonic.markNow()

internal fun monotonicMillis(): Long = clockOrigin.elapsedNow().inWholeMilliseconds

// App-wide guard shared by swallowHeldOk and claimHeldOk.
val appHeldOkGuard = HeldOkGuard()

/**
 * Feeds key events to the app-wide guard in the preview phase and consumes
 * those it swallows.
 */
fun Modifier.swallowHeldOk(): Modifier =
    onPreviewKeyEvent { e ->
        appHeldOkGuard.onKey(
            key = e.key,
            type = e.type,
            repeat = if (e.type == KeyEventType.KeyDown) e.autoRepeat() else null,
            canceled = if (e.type == KeyEventType.KeyUp) e.canceledRelease() else null,
        )
    }

/**
 * Wraps a long-press action so it first arms the app-wide guard; null stays
 * null.
 */
fun claimHeldOk(onLongPress: (() -> Unit)?): (() -> Unit)? =
    onLongPress?.let { action ->
        {
            // Arming happens before the action so the OK repeats still pending after the long
            // press are swallowed even if the action moves focus.
            appHeldOkGuard.arm()
            action()
        }
    }
