package com.example.iptv.state

/**
 * Decides whether the account-sync consent prompt should be shown. The consent is a tri-state
 * (null = not answered yet, false = declined, true = agreed). Pulled out as a pure function so the
 * gate is unit-testable. Conditions, all required:
 * - not [demo], and [signedIn].
 * - [kidsLocked] is false.
 * - [screen] is not Login, Player or MultiView.
 * Then the prompt is wanted if [requested] is set, or if [consent] is still unanswered and the
 * prompt isn't [snoozed].
 */
fun accountSyncPromptWanted(
    consent: Boolean?,
    snoozed: Boolean,
    requested: Boolean,
    signedIn: Boolean,
    demo: Boolean,
    kidsLocked: Boolean,
    screen: Screen,
): Boolean {
    // Any one of these vetoes the prompt outright, even when an explicit request is pending.
    if (demo || !signedIn || kidsLocked) return false
    // An explicit request still waits until the user leaves these screens.
    if (screen is Screen.Login || screen is Screen.Player || screen is Screen.MultiView) return false
    if (requested) return true
    // A declined consent (false) never re-prompts on its own, only through requested.
    return consent == null && !snoozed
}
