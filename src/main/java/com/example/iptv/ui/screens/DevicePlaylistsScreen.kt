/*
 * Shows the playlists attached to this device, each with Send, Switch to and Remove actions, plus
 * a card with the device's identifiers and its upload code. On first composition it asks AppState
 * to load the playlists and to obtain an upload code, and it then draws whatever AppState holds on
 * each recomposition. Two local states are shared by every row: the playlist whose send panel is
 * open and the playlist waiting for a second Remove tap. Because each holds a single id, at most
 * one panel and one armed Remove exist at a time. The pairing card is built once as a lambda and
 * placed above or below the list depending on LocalIsTv.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.shortIdOf
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.LoginState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsCompact
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.CopyableValueField
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus

/**
 * contentModifier is applied first on the outer column, ahead of the focus and scroll modifiers
 * added here.
 */
@Composable
fun DevicePlaylistsScreen(state: AppState, contentModifier: Modifier) {
    // Id of the one playlist whose send panel is expanded, or null for none; it is kept across
    // recompositions by remember.
    var sendPanelFor by remember { mutableStateOf<String?>(null) }
    // Id of the playlist armed by a first Remove tap, or null. Tapping Send or Switch to on any
    // row clears it.
    var confirmRemoveId by remember { mutableStateOf<String?>(null) }

    // Fetch this device's playlists and make sure an upload code is held.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so these calls run once each time the screen enters composition, not on
        // every recomposition.
        state.loadDevicePlaylists()
        state.ensureUploadCode()
    }

    // Read during composition, so a change of LocalIsTv moves the card on the next recomposition.
    val listFirst = LocalIsTv.current          // TV: list on top, pairing card below.

    // Pairing card for this device: Device ID, Short ID, upload code and its QR.
    val pairingCard: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(18.dp)).padding(18.dp),
        ) {
            Text(tr("s_dp_this_device"), color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // The hint depends on whether this build may link out.
            Text(
                if (com.example.iptv.data.StoreBuild.linksOut) tr("s_dp_this_device_hint") else tr("s_dp_this_device_hint_play"),
                color = NasaColors.text2, fontSize = 11.sp,
            )
            Spacer(Modifier.height(12.dp))
            CopyableValueField(tr("s_login_device_id"), state.deviceId)
            Spacer(Modifier.height(10.dp))
            val pairOnOneLine = LocalIsTv.current || !LocalIsCompact.current // TV or wide phone: activation code beside Short ID
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The Short ID is derived from the full device id. With weight 1f it spans the row
                // alone, or half of it when the code column is present.
                Column(Modifier.weight(1f)) { CopyableValueField(tr("s_login_short_id"), shortIdOf(state.deviceId), locked = true, last = false) }
                // Until the code is verified, only the Short ID appears on this row.
                if (pairOnOneLine && state.uploadCodeVerified) {
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) { CopyableValueField(tr("s_login_upload_code"), state.uploadCode, locked = true) }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Until verification finishes, a small spinner and a verifying label stand in for the
            // code and the QR.
            if (state.uploadCodeVerified) {
                if (!pairOnOneLine) {  // narrow phone: code below
                    CopyableValueField(tr("s_login_upload_code"), state.uploadCode, locked = true)
                    Spacer(Modifier.height(12.dp))
                }
                // The pairing QR is shown only when this build may link out.
                if (com.example.iptv.data.StoreBuild.linksOut && state.deviceId.isNotBlank() && state.uploadCode.isNotBlank()) {
                    // The link carries only the device id. The upload code must still be non-blank
                    // for the QR to be drawn.
                    val url = "https://pairing.example/provision?d=${state.deviceId}"
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            com.example.iptv.ui.components.PairingQr(url, Modifier.size(150.dp))
                            Spacer(Modifier.height(6.dp))
                            Text(tr("s_login_scan_phone"), color = NasaColors.text2, fontSize = 11.sp)
                        }
                    }
                }
            } else {
                androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    com.example.iptv.ui.components.AppLoading(size = 16.dp)
                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
                    Text(tr("s_login_verifying_device"), color = NasaColors.text2, fontSize = 12.sp)
                }
            }
        }
    }

    // The playlist count is passed to rememberScreenFocus, and its requester is attached here. The
    // whole screen is one scrolling column, so every row is composed even when off screen.
    Column(
        modifier = contentModifier.focusRequester(rememberScreenFocus(state.devicePlaylists.size))
            .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ShellTopLeadIn()

        // Non-TV layouts show the pairing card above the list.
        if (!listFirst) pairingCard()

        // Section heading + refresh.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("s_settings_playlists"), color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.clip(RoundedCornerShape(8.dp)).clickable { state.loadDevicePlaylists() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Refresh, null, Modifier.size(14.dp), tint = NasaColors.accent)
                Spacer(Modifier.width(5.dp))
                Text(tr("s_login_refresh"), color = NasaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Show any error from loginState.
        (state.loginState as? LoginState.Error)?.let {
            Text(it.message, color = NasaColors.danger, fontSize = 12.sp)
        }

        // Loading takes precedence, so while it runs the rows are hidden even if an older list is
        // still held.
        if (state.playlistsLoading) {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                com.example.iptv.ui.components.AppLoading(size = 44.dp)
            }
        } else if (state.devicePlaylists.isEmpty()) {
            Text(tr("s_login_no_playlists"), color = NasaColors.text2, fontSize = 12.sp)
        } else {
            state.devicePlaylists.forEach { pl ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                        .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)).padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Name (+ lock badge).
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (pl.locked) {
                            Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), tint = NasaColors.warning)
                            Spacer(Modifier.width(8.dp))
                        }
                        // A blank name falls back to a translated placeholder. The weight lets the
                        // name take the rest of the row after the lock icon.
                        Text(
                            pl.name.ifBlank { tr("s3_login_playlist_fallback") },
                            color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    // Actions: Send | Switch to | (spacer) | Remove — compact row.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RowAction(tr("s_dp_send"), NasaColors.accent) {
                            confirmRemoveId = null
                            // Toggles for this row. With the panel open on A, tapping Send on A
                            // closes it, while tapping Send on B moves it to B.
                            sendPanelFor = if (sendPanelFor == pl.id) null else pl.id
                        }
                        Spacer(Modifier.width(18.dp))
                        RowAction(tr("s_dp_switch_to"), NasaColors.text2) {
                            // Both panel states are cleared before switching, so no send panel or
                            // armed Remove is left open.
                            sendPanelFor = null; confirmRemoveId = null
                            // The second argument is passed as null, and the current rememberMe
                            // value is forwarded unchanged.
                            state.openDevicePlaylist(pl, null, state.rememberMe)
                        }
                        Spacer(Modifier.weight(1f))
                        // Two-tap confirm for the destructive "Remove".
                        val armed = confirmRemoveId == pl.id
                        // When armed, the label gains a ✕ prefix and the danger colour, signalling
                        // that the next tap removes.
                        RowAction(if (armed) "✕ ${tr("s_login_remove")}" else tr("s_login_remove"),
                            if (armed) NasaColors.danger else NasaColors.text3) {
                            // The first tap arms this row. A second tap on the same row disarms it
                            // and removes the playlist. Tapping Remove on another row re-arms that
                            // row instead, so A then B leaves only B armed.
                            if (confirmRemoveId == pl.id) {
                                confirmRemoveId = null
                                state.removeDevicePlaylist(pl.id, null)
                            } else {
                                confirmRemoveId = pl.id
                            }
                        }
                    }

                    if (sendPanelFor == pl.id) {
                        // The panel opens inside this playlist's card, below its action row.
                        PlaylistSendPanel(state = state, playlistId = pl.id)
                    }
                }
            }
        }

        // TV shows the pairing card below the list.
        if (listFirst) pairingCard()
    }
}

/** A compact text action button. */
@Composable
private fun RowAction(label: String, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    // Clip comes before clickable so the press indication is rounded. Padding comes after it, so
    // the tap target includes the padding.
    Text(
        label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(vertical = 2.dp),
    )
}
