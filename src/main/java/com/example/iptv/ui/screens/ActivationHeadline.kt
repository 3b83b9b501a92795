package com.example.iptv.ui.screens

/**
 * Each headline carries a string-resource key for its title, and Activate's key uses the s2_
 * prefix.
 */
enum class ActivationHeadline(
    val titleKey: String,
) {
    Offline("s_activation_offline_title"),
    Reconnect("s_activation_reconnect_title"),
    Unverified("s_activation_unverified_title"),
    KeyLapsed("s_activation_key_expired"),
    KeyRefused("s_activation_key_refused"),
    TrialRefused("s_activation_trial_unavailable"),
    TrialEnded("s_activation_trial_ended"),
    Activate("s2_activation_activate_app"),
}
