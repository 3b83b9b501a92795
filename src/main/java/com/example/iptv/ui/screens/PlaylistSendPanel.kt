/*
 * Renders an inline form for sending one playlist to another device: a target device ID, an upload
 * code, and a send button that passes both to AppState.sendPlaylistToDevice. A target can come
 * from a QR scan, a pasted pairing payload, or plain typing. When a parsed target has no upload
 * code, the panel asks AppState.claimUploadCodeFor for one in a coroutine. Form state lives in the
 * composable, while sending progress and status come from AppState. PanelField draws each labelled
 * text box and adds the TV text-entry helper's modifiers.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.state.AppState
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.rememberTvTextEntry
import kotlinx.coroutines.launch

/**
 * Inline "send to another device" action panel for a playlist card. It reuses
 * the existing AppState copy-to-device flow ([AppState.sendPlaylistToDevice]).
 */
@Composable
fun PlaylistSendPanel(state: AppState, playlistId: String, modifier: Modifier = Modifier) {
    // Each of these four states is keyed on playlistId, so a change of playlistId resets them to
    // empty text, not busy and no message.
    var targetDevice by remember(playlistId) { mutableStateOf("") }
    var targetCode by remember(playlistId) { mutableStateOf("") }
    var lookupBusy by remember(playlistId) { mutableStateOf(false) }
    var message by remember(playlistId) { mutableStateOf<String?>(null) }
    // Resolve the scope + sibling strings in composition (@Composable), capture
    // the resolved *values* for use inside the non-composable coroutine.
    val scope = rememberCoroutineScope()
    val msgLookupFailed = tr("s_dp_code_lookup_failed")
    val msgNotPairing = tr("s_dp_not_pairing_qr")
    // Applies a resolved pairing target (from a QR scan/paste): prefills the
    // device ID and uses its upload code, or looks the code up asynchronously
    // when the target doesn't carry one.
    fun applyTarget(target: AppState.PairingTarget) {
        targetDevice = target.deviceId
        message = null
        val known = target.uploadCode
        if (known != null) {
            targetCode = known
            lookupBusy = false
            return
        }
        // Clearing the code and raising lookupBusy before launching has three effects: it disables
        // the QR button, it swaps the code placeholder and the button label, and it hides the
        // short-id warning until the lookup ends.
        targetCode = ""
        lookupBusy = true
        scope.launch {
            val claimed = state.claimUploadCodeFor(target.deviceId)
            lookupBusy = false
            // The guard drops stale results. For example, if target A is scanned and the user
            // types device B or enters a code before A's lookup returns, A's claimed code is
            // ignored. lookupBusy is cleared either way.
            if (targetDevice == target.deviceId && targetCode.isBlank()) {
                // A null claim leaves the code field empty and shows the lookup-failed message
                // instead.
                targetCode = claimed ?: ""
                if (claimed == null) message = msgLookupFailed
            }
        }
    }

    Column(modifier.fillMaxWidth().padding(top = 8.dp, bottom = 10.dp)) {
        Text(tr("s_dp_send_hint"), color = NasaColors.text2, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))

        // Primary fast path: scan the target's pairing QR. Fills device + upload
        // code at once.
        if (state.qrScanLauncher != null) {
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(NasaColors.accentSoft)
                    .clickable(enabled = !lookupBusy) {
                        // The scanner calls back with the raw text or null. Text that parses as a
                        // pairing payload is applied. Non-blank text that does not parse shows the
                        // not-pairing message. Null or blank text leaves every field untouched.
                        state.qrScanLauncher?.invoke { raw ->
                            val target = raw?.let { state.parsePairingPayload(it) }
                            if (target != null) applyTarget(target)
                            else if (!raw.isNullOrBlank()) message = msgNotPairing
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.QrCodeScanner, null, Modifier.size16(), tint = NasaColors.accent)
                Spacer(Modifier.width(6.dp))
                Text(if (lookupBusy) tr("s_dp_looking_up_code") else tr("s_dp_scan_qr"),
                     color = NasaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(10.dp))
        }

        // Only input containing "d=" is tried as a pairing payload. On success, the field is
        // replaced by the target's deviceId rather than the typed text. Anything else, including a
        // failed parse, is stored verbatim as the device ID.
        PanelField(
            label = tr("s_dp_target_device_id"),
            value = targetDevice,
            placeholder = "dsk-0000… / AB12CD",
            onValueChange = { typed ->
                // Typing/pasting a pairing payload fills both fields; otherwise treat
                // it as a bare device id (used as-is).
                val parsed = if (typed.contains("d=")) state.parsePairingPayload(typed) else null
                if (parsed != null) applyTarget(parsed) else targetDevice = typed
            },
        )
        Spacer(Modifier.height(10.dp))
        // Typing a code while a lookup is running makes targetCode non-blank, so the guard in
        // applyTarget then discards the lookup's result.
        PanelField(
            label = tr("s_dp_target_upload_code"),
            value = targetCode,
            placeholder = if (lookupBusy) tr("s_dp_looking_up_code") else "ABCD2345",
            onValueChange = { targetCode = it },
        )

        // A short-id target with no code yet: tell the user the code is needed
        // instead of leaving the field silently empty.
        val typedTarget = targetDevice.trim()
        // These trimmed copies drive the warning, the ready check and the values actually sent.
        // The fields themselves keep any surrounding whitespace.
        val typedCode = targetCode.trim()
        // The warning appears only for a short-id-shaped target with a blank code and no lookup in
        // flight. A full device ID with an empty code shows nothing here, though the button still
        // stays disabled.
        if (com.example.iptv.data.isShortIdShaped(typedTarget) && typedCode.isBlank() && !lookupBusy) {
            Spacer(Modifier.height(6.dp))
            Text(
                tr("s_dp_short_id_needs_code"),
                color = NasaColors.warning, fontSize = 11.sp,
            )
        }

        Spacer(Modifier.height(12.dp))
        // The send button is enabled only when both trimmed values are non-blank and AppState
        // reports no copy in progress. The same flag picks the button's fill, border and text
        // colours.
        val ready = typedTarget.isNotBlank() && typedCode.isNotBlank() && !state.copyToDeviceLoading
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (ready) NasaColors.accent else NasaColors.bg2)
                .border(1.dp, if (ready) NasaColors.accent else NasaColors.line, RoundedCornerShape(10.dp))
                .clickable(enabled = ready) {
                    // Clearing the local message first leaves only AppState's status visible for
                    // this attempt.
                    message = null
                    state.sendPlaylistToDevice(playlistId, typedTarget, typedCode)
                }
                .padding(vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (state.copyToDeviceLoading) tr("s_dp_sending") else tr("s_dp_send"),
                color = if (ready) NasaColors.bg0 else NasaColors.text3,
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }

        // message holds only this panel's lookup and scan errors.
        message?.let {
            Spacer(Modifier.height(8.dp))
            Text("⚠  $it", color = NasaColors.danger, fontSize = 11.sp)
        }
        // This status is read from AppState rather than from the playlistId-keyed local state, so
        // a change of playlistId does not clear it.
        state.copyToDeviceStatus?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = NasaColors.text2, fontSize = 11.sp)
        }
    }
}

/**
 * This is a fixed 16×16 dp size for the scanner icon.
 */
private fun Modifier.size16(): Modifier = height(16.dp).width(16.dp)

/**
 * PanelField draws a label above a bordered single-line monospace field. On TV, the border becomes
 * 2 dp in the accent colour when the entry helper reports ringed.
 */
@Composable
private fun PanelField(label: String, value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // TV: the field is wrapped by the TV text-entry helper; when it needs a
    // tap-catcher, an overlay box routes taps to editing.
    val isTv = LocalIsTv.current
    val entry = rememberTvTextEntry()
    Text(label, color = NasaColors.text2, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    val ringed = isTv && entry.ringed
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(NasaColors.bg2)
            .border(if (ringed) 2.dp else 1.dp,
                    if (ringed) NasaColors.accent else NasaColors.line,
                    RoundedCornerShape(10.dp))
            .then(entry.wrapper)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The placeholder is a separate Text stacked under the BasicTextField in the same Box. It
        // shows only when the value is empty, not merely blank, so whitespace hides it.
        if (value.isEmpty()) Text(placeholder, color = NasaColors.text3, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().then(entry.field),
            textStyle = TextStyle(color = NasaColors.text0, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
            singleLine = true,
            cursorBrush = SolidColor(NasaColors.accent),
        )
        // Declared last and sized to the Box, this overlay sits on top of the text field. It
        // therefore receives taps and hands them to entry.tapToEdit.
        if (entry.needsTapCatcher) {
            Box(Modifier.matchParentSize().then(entry.tapToEdit))
        }
    }
}
