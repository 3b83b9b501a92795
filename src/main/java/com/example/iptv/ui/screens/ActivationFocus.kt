package com.example.iptv.ui.screens

import androidx.compose.ui.focus.FocusRequester

/**
 * Only one requester is asked, and a failed request leaves focus unchanged.
 */
internal fun requestFocusNow(retryFirst: Boolean, retryFocus: FocusRequester, keyFocus: FocusRequester) {
    // يُتجاهل أي استثناء من طلب التركيز.
    runCatching { if (retryFirst) retryFocus.requestFocus() else keyFocus.requestFocus() }
}
