package com.example.iptv.data

/** Outcome of [matchFavoriteNames]: the items found, and the names that found none. */
data class FavNameMatch<T>(val matched: List<T>, val missing: List<String>)
