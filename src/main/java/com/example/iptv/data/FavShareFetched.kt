/*
 * Outcome of fetching a share; names defaults to null when not given.
 */
package com.example.iptv.data

data class FavShareFetched(val ok: Boolean, val names: FavShareNames? = null, val message: String = "")
