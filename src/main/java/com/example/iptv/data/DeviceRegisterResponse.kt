/*
 * Serializable device-registration reply whose two flags default to false when absent.
 */
package com.example.iptv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRegisterResponse(val ok: Boolean = false, val registered: Boolean = false)
