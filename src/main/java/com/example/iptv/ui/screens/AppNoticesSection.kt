/*
 * Shows the notices part of Settings as a header row with a clear-all control and a column of
 * notice cards, one for each notice that passes the visibility filter. AppNoticesSection filters
 * the notices held in AppState, asks the state to mark them read and hands each one to NoticeRow.
 * Every change goes back through AppState calls: markNoticesRead, clearNotices and dismissNotice.
 * NoticeRow uses the route, the platform and the StoreBuild flags to decide whether a card opens
 * something on tap and whether it prints a download address below it. noticeIcon maps the notice
 * kind to the card's leading icon.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.isTvPlatform
import com.example.iptv.data.AppNotice
import com.example.iptv.data.StoreBuild
import com.example.iptv.data.noticeIsTappable
import com.example.iptv.data.printsDownloadAddress
import com.example.iptv.data.resolvedNoticeText
import com.example.iptv.data.visibleNotices
import com.example.iptv.i18n.LocalLanguage
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.openStandingNotice

/**
 * The Settings ▸ Notifications section.
 *
 * Renders every visible notice, each with its own dismiss [X], plus a control that clears them
 * all. Hidden entirely when there's nothing to show.
 *
 * Showing it marks the visible notices read.
 */
@Composable
fun AppNoticesSection(state: AppState) {
    // Notices are filtered as kids-locked only while kids mode is on and not yet unlocked. With
    // kids mode on but unlocked, the filter gets false.
    val visible = state.notices.visibleNotices(kidsLocked = state.kidsMode && !state.kidsUnlocked)
    val visibleIds = visible.map { it.id }
    // The effect is keyed on the id list, so it runs again whenever the set or order of visible
    // ids changes, not on every recomposition. It sits above the early return, so it still runs,
    // with an empty list, when nothing is shown.
    LaunchedEffect(visibleIds) { state.markNoticesRead(visibleIds) }
    if (visible.isEmpty()) return

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr("s_settings_notifications"), Modifier.weight(1f),
            color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        // The clip comes before clickable so the press ripple is rounded. The padding comes after
        // it so the padded area is part of the touch target.
        Text(
            tr("following_clear"),
            Modifier.clip(RoundedCornerShape(8.dp)).clickable { state.clearNotices() }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = NasaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // key ties each row's composition to its notice id, so dismissing one notice does not
        // shift remembered state onto its neighbours.
        visible.forEach { key(it.id) { NoticeRow(state, it) } }
    }
}

@Composable
private fun NoticeRow(state: AppState, n: AppNotice) {
    val urlHandler = LocalUriHandler.current
    val lang = LocalLanguage.current
    val isTv = isTvPlatform()
    // Whether a row can be tapped depends on the route, the platform and the store build's link
    // settings together. When the result is false, the row gets no click handler at all.
    val tappable =
        noticeIsTappable(n.route, isTv, StoreBuild.linksOut, StoreBuild.listingUrl, StoreBuild.siblingListingUrl)
    // The download notice may print its address under the row.
    val routesToDownload = n.route == "notice:download"
    // This is true only when the route equals "notice:download" and printsDownloadAddress allows
    // it for this build and platform.
    val printsAddress = routesToDownload && printsDownloadAddress(StoreBuild.linksOut, isTv)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the tappable area all the width left beside the 32dp dismiss box,
            // so tapping the X never triggers the notice's own action.
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .then(if (tappable) Modifier.clickable {
                        // A null route is passed on as an empty string.
                        openStandingNotice(n.route ?: "", urlHandler)
                    } else Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(noticeIcon(n.kind), null, modifier = Modifier.size(20.dp), tint = NasaColors.accent)
                Spacer(Modifier.width(12.dp))
                // A translation is looked up only when the key is non-null. Either way,
                // resolvedNoticeText also receives the literal title or body and bodyArg.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // Headline/body keys are translated into the local language.
                    Text(
                        resolvedNoticeText(
                            n.titleKey,
                            n.titleKey?.let { com.example.iptv.i18n.translate(lang, it) }.orEmpty(),
                            n.title,
                            n.bodyArg,
                        ),
                        color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        resolvedNoticeText(
                            n.bodyKey,
                            n.bodyKey?.let { com.example.iptv.i18n.translate(lang, it) }.orEmpty(),
                            n.body,
                            n.bodyArg,
                        ),
                        color = NasaColors.text2, fontSize = 12.sp,
                    )
                }
                // The unread dot reflects n.read as of this composition. Marking notices read
                // happens in the effect above, which runs after composition.
                if (!n.read) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(NasaColors.accent))
                    Spacer(Modifier.width(8.dp))
                }
            }
            Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).clickable { state.dismissNotice(n.id) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Close, "Dismiss", modifier = Modifier.size(18.dp), tint = NasaColors.text2) }
        }
        // Printed download address (without scheme) and a hint line below it.
        if (printsAddress) {
            Spacer(Modifier.height(8.dp))
            // The 32dp start padding equals the 20dp icon plus the 12dp spacer, so the address
            // lines up with the title text. substringAfter("://") drops the scheme and keeps the
            // host and path.
            Text(
                "https://iptv-app.example/download".substringAfter("://"),
                Modifier.padding(start = 32.dp), color = NasaColors.text1,
                fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(2.dp))
            Text(tr("notif_open_tv"), Modifier.padding(start = 32.dp), color = NasaColors.text2, fontSize = 10.sp)
        }
    }
}

/**
 * Kinds not listed fall back to the star icon. For example, "update" gives NewReleases, while
 * "promo" gives Star.
 */
private fun noticeIcon(kind: String) = when (kind) {
    "update" -> Icons.Filled.NewReleases
    "system" -> Icons.Filled.NotificationsActive
    else     -> Icons.Filled.Star
}
