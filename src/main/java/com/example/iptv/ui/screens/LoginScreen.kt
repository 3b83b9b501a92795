/*
 * Builds the sign-in screen with three modes chosen by chips: an Xtream server login, an M3U
 * playlist URL, and playlists attached to this device. Form fields, the mode and the PIN prompt
 * are kept in local remembered state. Each sign-in action hands them to an AppState call, and the
 * result comes back through state.loginState, shown at the bottom as a spinner or an error. Two
 * effects run beside the form: a one-time auto sign-in from saved credentials, and device playlist
 * polling that restarts on every mode change. parseHost turns the typed server text into host,
 * port and scheme.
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.DevicePlaylist
import com.example.iptv.data.shortIdOf
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.state.LoginState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.AppLoading
import com.example.iptv.ui.components.CopyableValueField
import com.example.iptv.ui.components.GenreChip
import com.example.iptv.ui.components.LanguageChips
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.ShellTopLeadIn

/**
 * Sign-in screen: saved profiles, the mode chips, the fields of the chosen mode, the login status
 * and, when a locked playlist is tapped, a PIN dialog.
 */
@Composable
fun LoginScreen(state: AppState, contentModifier: Modifier) {
    // Kept as a MutableState object as well as a delegated var, so the state object itself, rather
    // than one read of the mode, can be handed to devicePlaylistPolling.
    val modeState = remember { mutableStateOf(LoginMode.XTREAM) }
    var mode by modeState
    // These values are held with remember, so they survive recomposition and mode switches but
    // reset once the screen leaves composition.
    var server by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var profile by remember { mutableStateOf("") }
    var m3uUrl by remember { mutableStateOf("") }
    var m3uName by remember { mutableStateOf("") }
    // Masks the M3U URL field and is also passed to loginM3u.
    var hideUrl by remember { mutableStateOf(false) }
    // Starts from the saved setting. Changes stay local until a sign-in call or playlist open
    // passes the value on.
    var rememberMe by remember { mutableStateOf(state.rememberMe) }
    // The locked playlist waiting for its PIN, if any.
    var pinFor by remember { mutableStateOf<DevicePlaylist?>(null) }
    var pin by remember { mutableStateOf("") }

    // Once per visit: sign in again with what was saved.
    LaunchedEffect(Unit) { loginAutoSignIn(state.savedCredentials, state) }
    // Keyed on mode, so switching chips cancels the running poll and starts a new one.
    LaunchedEffect(mode) { devicePlaylistPolling(state, modeState) }

    Column(
        contentModifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ShellTopLeadIn()
        LanguageChips(state)

        // Saved profiles: a tap signs in with one, Remove forgets it.
        state.profiles.forEach { p ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                    .clickable { state.selectProfile(p) }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A profile with a blank name is listed under its username.
                Text(p.profileName.ifBlank { p.username }, Modifier.weight(1f), color = NasaColors.text0,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The inner clickable takes this tap, so Remove forgets the profile without also
                // signing in through the row.
                Text(tr("s_login_remove"), color = NasaColors.text3, fontSize = 12.sp,
                    modifier = Modifier.clickable { state.removeProfile(p.username) })
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GenreChip(tr("s_login_xtream"), mode == LoginMode.XTREAM, { mode = LoginMode.XTREAM })
            GenreChip(tr("s_login_m3u"), mode == LoginMode.M3U, { mode = LoginMode.M3U })
            GenreChip(tr("s_settings_playlists"), mode == LoginMode.PLAYLISTS, { mode = LoginMode.PLAYLISTS })
        }

        // Only the chosen mode's fields are composed, but their values live above this block, so
        // they are still there when switching back.
        when (mode) {
            LoginMode.XTREAM -> {
                LoginField(tr("s_login_server"), server, { server = it })
                LoginField(tr("s_login_username"), username, { username = it })
                LoginField(tr("s_login_password"), password, { password = it }, secret = true)
                LoginField(tr("s_login_profile_name"), profile, { profile = it })
                RememberRow(tr("s_login_remember"), rememberMe) { rememberMe = it }
                PrimaryButton(tr("s_login_sign_in"), onClick = {
                    // No server typed: try the subscriber servers in turn.
                    if (server.isBlank() && state.subscriberServers().isNotEmpty()) {
                        state.loginAuto(username, password, profile, rememberMe)
                    } else {
                        val h = parseHost(server)
                        // The username is trimmed but the password is passed exactly as typed.
                        state.login(h.host, h.port, username.trim(), password, profile, h.useHttps, rememberMe)
                    }
                }, modifier = Modifier.fillMaxWidth())
            }
            LoginMode.M3U -> {
                LoginField(tr("s_login_m3u_url"), m3uUrl, { m3uUrl = it }, secret = hideUrl)
                LoginField(tr("s_login_profile_name"), m3uName, { m3uName = it })
                RememberRow(tr("s_login_remember"), rememberMe) { rememberMe = it }
                RememberRow(tr("s_login_hide_url"), hideUrl) { hideUrl = it }
                PrimaryButton(tr("s_login_sign_in"), onClick = {
                    state.loginM3u(m3uUrl, m3uName, rememberMe, hideUrl)
                }, modifier = Modifier.fillMaxWidth())
            }
            LoginMode.PLAYLISTS -> {
                CopyableValueField(tr("s_login_device_id"), state.deviceId)
                // The short id is derived from the device id with shortIdOf and shown locked.
                CopyableValueField(tr("s_login_short_id"), shortIdOf(state.deviceId), locked = true)
                // The upload code appears only once the device is verified; until then a small
                // spinner and a notice take its place.
                if (state.uploadCodeVerified) {
                    CopyableValueField(tr("s_login_upload_code"), state.uploadCode, locked = true)
                    Text(tr("s_login_scan_phone"), color = NasaColors.text2, fontSize = 11.sp)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppLoading(size = 16.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(tr("s_login_verifying_device"), color = NasaColors.text2, fontSize = 12.sp)
                    }
                }
                Text(tr("s_login_refresh"), color = NasaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { state.loadDevicePlaylists() })
                // Loading is checked first, so the empty-list notice never shows while a load is
                // running.
                if (state.playlistsLoading) {
                    AppLoading(size = 44.dp)
                } else if (state.devicePlaylists.isEmpty()) {
                    Text(tr("s_login_no_playlists"), color = NasaColors.text2, fontSize = 12.sp)
                } else {
                    state.devicePlaylists.forEach { pl ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                                .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp))
                                .clickable {
                                    // A locked playlist asks for its PIN first.
                                    if (pl.locked) { pin = ""; pinFor = pl } else state.openDevicePlaylist(pl, null, rememberMe)
                                }.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (pl.locked) {
                                Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), tint = NasaColors.warning)
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(pl.name.ifBlank { tr("s3_login_playlist_fallback") }, color = NasaColors.text0,
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // The row's click lambdas read rememberMe when tapped, so ticking this box after
                // the list is drawn still applies to the next open.
                RememberRow(tr("s_login_remember"), rememberMe) { rememberMe = it }
            }
        }

        // Only Loading and Error render anything; every other login state leaves this spot empty.
        when (val ls = state.loginState) {
            is LoginState.Loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { AppLoading() }
            is LoginState.Error -> Text(ls.message, color = NasaColors.danger, fontSize = 13.sp)
            else -> {}
        }
    }

    // Composed outside the scrolling column and shown whenever pinFor is set. Confirm closes the
    // dialog, then opens the playlist with the typed PIN. Cancel and outside taps only clear
    // pinFor.
    pinFor?.let { pl ->
        AlertDialog(
            onDismissRequest = { pinFor = null },
            title = { Text(tr("s_accessgate_enter_pin_title"), color = NasaColors.text0) },
            text = { LoginField(tr("s_accessgate_pin_placeholder"), pin, { pin = it }, secret = true) },
            confirmButton = {
                TextButton({ pinFor = null; state.openDevicePlaylist(pl, pin, rememberMe) }) {
                    Text(tr("s_accessgate_unlock"), color = NasaColors.accent)
                }
            },
            dismissButton = { TextButton({ pinFor = null }) { Text(tr("action_cancel"), color = NasaColors.text2) } },
            containerColor = NasaColors.bg1,
        )
    }
}

/** Splits "https://host:port/..." (scheme and port optional) into host, port and scheme. */
private fun parseHost(raw: String): ParsedHost {
    val t = raw.trim()
    val https = t.startsWith("https://", ignoreCase = true)
    // substringAfter returns the whole string when there is no "://", so a bare "host:8080/path"
    // still becomes "host:8080".
    val hostPort = t.substringAfter("://").substringBefore('/')
    // With no colon, the empty default gives a null port, and a non-numeric port does too; both
    // fall back to 443 for HTTPS or 80 otherwise. "host:abc" gives port 80.
    val port = hostPort.substringAfter(':', "").toIntOrNull() ?: if (https) 443 else 80
    // The host is the text before the first colon, or all of hostPort when there is none.
    return ParsedHost(hostPort.substringBefore(':'), port, https)
}

/** A labelled one-line text field in a rounded box. */
@Composable
private fun LoginField(label: String, value: String, onValueChange: (String) -> Unit, secret: Boolean = false) {
    Column {
        Text(label, color = NasaColors.text2, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // Fixed at 48dp high with the text vertically centred. Clip, fill, border and padding are
        // applied in that order, so the fill and border share the rounded shape.
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp)).background(NasaColors.bg2)
                .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // PasswordVisualTransformation only changes what is drawn; onValueChange still
            // receives the real text.
            BasicTextField(
                value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = NasaColors.text0, fontSize = 15.sp),
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(NasaColors.accent),
            )
        }
    }
}

/**
 * A checkbox with a label; tapping either one flips the value the caller holds.
 */
@Composable
private fun RememberRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Both paths go through onChange: the row passes the negated value, and the checkbox passes
    // its new value itself.
    Row(Modifier.clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, colors = CheckboxDefaults.colors(checkedColor = NasaColors.accent))
        Text(label, color = NasaColors.text1, fontSize = 13.sp)
    }
}
