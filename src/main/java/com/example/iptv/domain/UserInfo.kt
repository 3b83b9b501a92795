/*
 * Plain account record with status, connection counts and allowed formats; both timestamps may be
 * null.
 */
package com.example.iptv.domain

data class UserInfo(
    val username: String,
    val status: String,
    val expDate: Long?,
    val isTrial: Boolean,
    val activeConnections: Int,
    val maxConnections: Int,
    val createdAt: Long?,
    val allowedFormats: List<String>,
)
