/*
 * Pairs a list of watch-progress entries with a String-to-Long map named removed, compared by
 * value as a data class.
 */
package com.example.iptv.data

data class ProgressMerge(val list: List<WatchProgress>, val removed: Map<String, Long>)
