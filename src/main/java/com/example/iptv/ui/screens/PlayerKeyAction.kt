/*
 * Names three key-handling results: TogglePlayPause, Swallow and PassThrough.
 */
package com.example.iptv.ui.screens

enum class PlayerKeyAction {
    TogglePlayPause,
    Swallow,
    PassThrough
}
