package com.example.iptv.ui

import androidx.compose.ui.platform.UriHandler
import com.example.iptv.data.StoreBuild
import com.example.iptv.isTvPlatform

/**
 * Opens the link behind a standing notice, keyed by the notice's route.
 *
 * - "notice:listing-self": this app's store listing — the web listing page on mobile, the
 *   [StoreBuild.marketUri] on TV.
 * - "notice:listing-sibling": the sibling app's store listing — the web listing page on mobile,
 *   the [StoreBuild.siblingMarketUri] on TV.
 * - "notice:download": the download page; opened only when links out of the store are allowed
 *   ([StoreBuild.linksOut]) and not on TV.
 *
 * Failures to open a link are ignored; unknown routes do nothing.
 */
fun openStandingNotice(route: String, uriHandler: UriHandler) {
    // Routes are matched exactly; any other string falls through with no effect and no error.
    when (route) {
        "notice:download" -> {
            // The links-out check comes before the platform check, so a build without it never
            // opens the download page anywhere.
            if (!StoreBuild.linksOut) return
            if (!isTvPlatform()) {
                // runCatching swallows any failure to open, so a device with no browser simply
                // does nothing.
                runCatching { uriHandler.openUri("https://iptv-app.example/download") }
            }
        }
        "notice:listing-self" -> {
            if (!isTvPlatform()) {
                runCatching { uriHandler.openUri(StoreBuild.listingUrl) }
            } else {
                // TV opens the market URI instead of the web page.
                runCatching { uriHandler.openUri(StoreBuild.marketUri) }
            }
        }
        "notice:listing-sibling" -> {
            if (!isTvPlatform()) {
                runCatching { uriHandler.openUri(StoreBuild.siblingListingUrl) }
            } else {
                runCatching { uriHandler.openUri(StoreBuild.siblingMarketUri) }
            }
        }
    }
}
