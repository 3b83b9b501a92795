package com.example.iptv.data

/** Outcome of [mergeFavoriteIds]: how many ids were added and how many were already there. */
data class FavMergeCounts(val added: Int, val existing: Int)
