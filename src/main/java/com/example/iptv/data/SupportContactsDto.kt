package com.example.iptv.data

import kotlinx.serialization.Serializable

/**
 * Wire model for the `/api/support` endpoint. Missing fields decode as empty strings.
 * See [refreshSupportContacts].
 */
@Serializable
data class SupportContactsDto(
    val telegram: String = "",
    val telegramChannel: String = "",
    val email: String = "",
)
