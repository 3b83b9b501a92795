/*
 * Login screen modes; only PLAYLISTS starts device playlist polling.
 */
package com.example.iptv.ui.screens

internal enum class LoginMode { XTREAM, M3U, PLAYLISTS }
