/*
 * Outcome of creating a share; only ok is required, other fields default.
 */
package com.example.iptv.data

data class FavShareCreated(val ok: Boolean, val code: String = "", val count: Int = 0, val message: String = "")
