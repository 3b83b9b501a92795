/*
 * Five named episode states; ordinal order follows declaration, Running first and Idle last.
 */
package com.example.iptv.ui.screens

internal enum class EpisodeDl {
    Running,
    Queued,
    Saved,
    Retry,
    Idle,
}
