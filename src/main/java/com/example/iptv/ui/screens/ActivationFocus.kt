package com.example.iptv.ui.screens

import androidx.compose.ui.focus.FocusRequester

/**
 * Only one requester is asked, and a failed request leaves focus unchanged.
 */
internal fun requestFocusNow(retryFirst: Boolean, retryFocus: FocusRequester, keyFocus: FocusRequester) {
    // Any exception from the focus request is ignored.
    runCatching { if (retryFirst) retryFocus.requestFocus() else keyFocus.requestFocus() }
}
