package com.example.iptv.data

/**
 * Current state filename, replacing LEGACY_STATE_FILE.
 */
private const val STATE_FILE = "galraren-state.json"

/** Older state filename. */
private const val LEGACY_STATE_FILE = "state.json"

/**
 * Quoted top-level JSON keys of state fields that this platform does not model.
 */
internal val FOREIGN_STATE_KEYS = listOf(
    "\"favoriteTitleIds\"",
    "\"themeIndex\"",
    "\"watchEntries\"",
)
