package com.example.iptv.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope

val DEFAULT_SERVERS: List<ServerEndpoint> = emptyList()

internal var accessGrantedThisProcess = false

private const val UI_SCALE_MIN = 0.7f
private const val UI_SCALE_MAX = 1.5f
// Làm tròn về bước 0.05.
internal fun snapUiScale(value: Float): Float =
    (round(value.coerceIn(UI_SCALE_MIN, UI_SCALE_MAX) * 20f) / 20f)

private const val PIN_HASH_ITERATIONS = 100_000
private const val PIN_HASH_V2_PREFIX = "v2:"
private fun legacyHashPin(pin: String): String {
    var h = 1469598103934665603uL
    for (c in pin) {
        h = h xor c.code.toULong()
        h *= 1099511628211uL
    }
    return h.toString(16)
}
private fun pinHashV2(pin: String, salt: String): String {
    val seed = salt + "\u0000" + pin
    var h1 = 0xcbf29ce484222325uL
    var h2 = 1469598103934665603uL
    // Changing the iteration count or the mixing steps makes every stored v2 hash stop verifying.
    repeat(PIN_HASH_ITERATIONS) { round ->
        for (c in seed) {
            h1 = (h1 xor c.code.toULong()) * 1099511628211uL
            h2 = (h2 xor (c.code.toULong() + round.toULong())) * 1099511628211uL
        }
        h1 = h1 xor h2
        h2 += round.toULong()
    }
    // Padding gives a fixed 32-hex-character result, so stored strings compare exactly.
    return h1.toString(16).padStart(16, '0') + h2.toString(16).padStart(16, '0')
}
private fun newPinSalt(): String {
    val r = java.security.SecureRandom()
    return r.nextLong().toULong().toString(16).padStart(16, '0') +
        r.nextLong().toULong().toString(16).padStart(16, '0')
}
internal fun makeParentalPinHash(pin: String): String {
    val salt = newPinSalt()
    return PIN_HASH_V2_PREFIX + salt + ":" + pinHashV2(pin, salt)
}
/**
 * The v2 format is "v2:<salt>:<hash>". Any value without the prefix is compared as a legacy
 * unsalted hash.
 */
internal fun verifyParentalPinHash(pin: String, stored: String): Boolean {
    if (stored.startsWith(PIN_HASH_V2_PREFIX)) {
        // Limit 2 keeps any later colons inside the hash part rather than splitting further.
        val parts = stored.removePrefix(PIN_HASH_V2_PREFIX).split(":", limit = 2)
        if (parts.size != 2) return false
        return pinHashV2(pin, parts[0]) == parts[1]
    }
    return legacyHashPin(pin) == stored
}

@Composable
fun rememberAppState(scope: CoroutineScope): AppState { return remember(scope) { AppState(scope) } }
