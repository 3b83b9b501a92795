package com.example.iptv.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.StoreBuild
import com.example.iptv.data.SupportContacts
import com.example.iptv.data.refreshSupportContacts
import com.example.iptv.data.supportContacts
import com.example.iptv.i18n.tr
import com.example.iptv.isDesktopPlatform
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv

/**
 * Telegram QR + handle block. Shows a QR code (only when [StoreBuild.linksOut] is set) alongside
 * the contact handle with the proper tr() label. On non-TV platforms with out-bound links the
 * whole block is also tappable to open the Telegram link. The contacts start from the current
 * [supportContacts] snapshot and are then refreshed via [refreshSupportContacts].
 *
 * [qrSize] lets each call site size the QR for its own layout.
 */
@Composable
fun SupportContactBlock(qrSize: Dp, modifier: Modifier = Modifier) {
    // Telegram contact, refreshed when the block enters composition.
    var contacts by remember { mutableStateOf(supportContacts()) }
    // Keyed on Unit, so the refresh runs once per entry into composition. The block first draws
    // the cached snapshot and recomposes when the refreshed contacts arrive.
    LaunchedEffect(Unit) { contacts = refreshSupportContacts() }
    val isTv = LocalIsTv.current
    val uriHandler = LocalUriHandler.current
    // Clickable opens Telegram — only on non-TV devices and only when the build allows
    // out-bound links; otherwise the block is display-only.
    val blockClickable = if (StoreBuild.linksOut && !isTv) {
        // Reads contacts at tap time, so a tap after the refresh opens the refreshed link.
        // runCatching keeps a failed openUri, for example with no app able to handle the link,
        // from crashing the UI.
        Modifier.clickable { runCatching { uriHandler.openUri(contacts.telegram) } }
    } else Modifier
    // Clip comes before clickable so the press ripple stays inside the rounded corners.
    Row(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).then(blockClickable),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // QR carries the same Telegram URL as the tap target. Without out-bound links it is
        // omitted, while the handle text below is still shown.
        if (StoreBuild.linksOut) {
            PairingQr(contacts.telegram, Modifier.size(qrSize))
            Spacer(Modifier.width(12.dp))
        }
        // With the QR present the text aligns to the start next to it. Without the QR the column
        // stands alone and is centered.
        Column(horizontalAlignment = if (StoreBuild.linksOut) Alignment.Start else Alignment.CenterHorizontally) {
            Text(tr("s_activation_contact_us"), color = NasaColors.text0,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp)
            Spacer(Modifier.height(2.dp))
            // The handle is forced left-to-right so that in RTL locales its symbols and Latin
            // letters keep their order. It stays on one line and ellipsizes instead of wrapping.
            Text(contacts.telegramHandle, color = NasaColors.accent,
                fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
            // The scan/tap prompt is shown only when there is a Telegram link to open.
            if (StoreBuild.linksOut) {
                Spacer(Modifier.height(4.dp))
                // TV and desktop users are asked to scan the QR. Other devices are asked to tap,
                // which matches the only case where the block is clickable.
                Text(
                    if (isTv || isDesktopPlatform()) tr("s_activation_contact_scan")
                    else tr("s_activation_contact_tap"),
                    color = NasaColors.text2, fontSize = 11.sp, lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
            }
        }
    }
}
