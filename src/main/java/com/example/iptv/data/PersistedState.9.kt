package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Serializable with no properties, so it encodes as an empty object.
 */
@Serializable
class PersistedState(
) {

    companion object {
    }
}
