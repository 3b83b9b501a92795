/*
 * Serializable category record; parentId defaults to null when missing from decoded input.
 */
package com.example.iptv.domain

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: String,
    val name: String,
    val parentId: String? = null
)
