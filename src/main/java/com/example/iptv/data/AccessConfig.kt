package com.example.iptv.data

import kotlinx.serialization.json.JsonPrimitive

/** Serves both the gate config (GET) and PIN validation (POST). */
const val ACCESS_URL = "https://access.example/"

/** GET gate config. `null` when there is no response or it can't be decoded. */
suspend fun fetchAccessGate(): AccessGate? =
    httpGetText(ACCESS_URL)
        ?.let { runCatching { persistenceJson.decodeFromString<AccessGate>(it) }.getOrNull() }

/** POST `{"pin":"…"}` to the access server. `null` when there is no response or it can't be decoded. */
suspend fun validatePin(pin: String): PinResult? =
    httpPostJson(ACCESS_URL, """{"pin":${JsonPrimitive(pin)}}""")
        ?.let { runCatching { persistenceJson.decodeFromString<PinResult>(it) }.getOrNull() }
