package com.example.iptv.state

/** UI-facing handle for the launcher-icon picker. [options] pairs each icon variant's short name
 * with its swatch colour; [current] is the saved variant short-name; [apply] switches to the given
 * variant. */
class AppIconHook(
    val options: List<Pair<String, String>>,
    val current: String,
    val apply: (String) -> Unit,
)
