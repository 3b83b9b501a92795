package com.example.iptv.data

// Result of a favourite merge: the merged favourite ids, the change time
// recorded per id, and whether the merge changed anything.
data class FavSyncMerge(
    val favorites: Set<Int>,
    val changedAt: Map<Int, Long>,
    val changed: Boolean,
)
