package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.data.StoreBuild
import com.example.iptv.i18n.tr
import com.example.iptv.isTvPlatform
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.overscan
import com.example.iptv.ui.components.BackToCloseHint
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.rememberBackToClose
import com.example.iptv.ui.components.rememberScreenFocus

/** Full-screen forced-update gate with a single button that opens the update. */
@Composable
fun UpdateRequiredScreen(state: AppState) {
    val uriHandler = LocalUriHandler.current
    val updateUrl = state.updateUrl
    val backArmed = rememberBackToClose()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NasaColors.bg0)
            .overscan(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 360.dp)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GalrarenMark()
            Spacer(Modifier.height(20.dp))
            Text(
                tr("s_update_title"),
                color = NasaColors.text0,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                tr("s_update_body", state.appDisplayName),
                color = NasaColors.text2,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(18.dp))
            // A blank required version shows as a dash rather than leaving an empty slot in the
            // version line.
            val required = state.requiredVersion.ifBlank { "—" }
            // The first version argument is a fixed literal in code, not read from state, so it
            // must be changed by hand with each release.
            Text(
                tr("s_update_versions", "1.0.35", required),
                color = NasaColors.text3,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
            // Install target: off-store it's the server's update link; in a
            // store build it's the store listing, falling back to the server's
            // link. Either way the default purchase page is the last resort.
            val target = if (StoreBuild.linksOut) {
                updateUrl.ifBlank { "https://shop.example/buy" }
            } else {
                StoreBuild.listingUrl.ifBlank { updateUrl.ifBlank { "https://shop.example/buy" } }
            }
            // Bare host plus "/tv", shown as the TV install page address.
            val tvVanity = "https://shop.example"
                .removePrefix("https://").removePrefix("http://") + "/tv"
            Spacer(Modifier.height(10.dp))
            // Store builds show a generic hint; off-store builds name the TV
            // install page on a TV and the direct link elsewhere.
            val hint = when {
                !StoreBuild.linksOut -> tr("s_update_hint")
                // On a TV both addresses are shown, the short "shop.example/tv" form for typing on
                // another device and the full target link.
                isTvPlatform() -> tr("s_update_hint_tv", tvVanity, target)
                else -> tr("s_update_hint_direct", target)
            }
            Text(
                hint,
                color = NasaColors.text3,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(24.dp))
            // The button takes screen focus so a remote or D-pad lands on the only action without
            // extra navigation.
            PrimaryButton(
                text = tr("s_update_now"),
                onClick = { openUpdate(uriHandler, target) },
                modifier = Modifier.fillMaxWidth().focusRequester(rememberScreenFocus()),
            )
            // The close hint appears only after the first back press arms close-on-back; the
            // screen offers no other way out.
            if (backArmed) {
                Spacer(Modifier.height(16.dp))
                BackToCloseHint()
            }
        }
    }
}

/** Off-store, and on non-TV devices in a store build, opens the shown
 *  `target`; on a TV in a store build opens the store's market URI.
 *  Failures to open are ignored. */
fun openUpdate(uriHandler: UriHandler, target: String) {
    if (StoreBuild.linksOut) {
        // An exception from openUri, such as no app able to handle the link, is swallowed so the
        // gate stays on screen and the button can be pressed again.
        runCatching { uriHandler.openUri(target) }
        return
    }
    // Store builds off a TV open the same target the hint shows, so the shown link and the opened
    // one match.
    if (!isTvPlatform()) {
        runCatching { uriHandler.openUri(target) }
        return
    }
    // A store build on a TV opens the store's market URI instead of the target, so the store app
    // handles the update rather than a browser; a failure here is likewise ignored.
    runCatching { uriHandler.openUri(StoreBuild.marketUri) }
}
