package com.example.iptv.data

/** One follow target's probe result. */
data class FollowProbe(
    val snapshot: FollowSnapshot,
    val newest: List<String>,
)
