/*
 * Draws the downloads screen from two lists held by AppState: the transfers of the downloads
 * controller and the saved offline copies. Each transfer is drawn by TransferRow, which turns its
 * status into one line of text and a set of actions. Each action goes back to the controller keyed
 * by the transfer's URL. Saved copies offer play and delete. Deleting one copy or all of them goes
 * through DlConfirm, which is opened and closed by two remembered flags: the buttons set them and
 * every path out of the dialog clears them.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.data.DownloadProgress
import com.example.iptv.data.DownloadStatus
import com.example.iptv.data.DownloadedItem
import com.example.iptv.data.formatBytesCompact
import com.example.iptv.data.formatDurationShort
import com.example.iptv.i18n.tr
import com.example.iptv.state.AppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.rememberScreenFocus

/**
 * Downloads — the transfers of [AppState.downloads] (progress, cancel, resume, dismiss, clear
 * finished, pause all), the saved copies of [AppState.offlineDownloads] (play, delete, delete all)
 * and the one-at-a-time queue switch.
 */
@Composable
fun DownloadsScreen(state: AppState, contentModifier: Modifier) {
    val controller = state.downloads
    // Read on every recomposition; each entry destructures below into its URL and its progress,
    // and that URL is the key that cancel, resume and dismiss are sent back with.
    val transfers = controller.ordered()
    val saved = state.offlineDownloads
    // Non-null while the delete dialog for that item is open; the row's delete button only stages
    // the item here and the dialog below does the deleting.
    var confirmDelete by remember { mutableStateOf<DownloadedItem?>(null) }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    // Becomes true when a play attempt fails and false again when a later one succeeds; it lives
    // in remember, so it resets once the screen leaves composition.
    var missing by remember { mutableStateOf(false) }
    Column(
        contentModifier.focusRequester(rememberScreenFocus()).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ShellTopLeadIn()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("s_downloads_title"), color = NasaColors.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // Only opens the confirmation; it is shown while either list has entries.
            if (saved.isNotEmpty() || transfers.isNotEmpty()) TextAction(tr("s_downloads_delete_all"), NasaColors.text1) { confirmDeleteAll = true }
        }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("s_downloads_queue"), color = NasaColors.text1, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The switch keeps no state of its own: it shows state.downloadQueueMode and only
            // moves once updateDownloadQueueMode has changed that value.
            Switch(
                checked = state.downloadQueueMode,
                onCheckedChange = { state.updateDownloadQueueMode(it) },
                colors = SwitchDefaults.colors(checkedTrackColor = NasaColors.accent),
            )
        }
        // Pause all, clear and the transfer rows are drawn only while the controller lists at
        // least one transfer.
        if (transfers.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextAction(tr("s_downloads_pause_all"), NasaColors.text1) { controller.pauseAll() }
                TextAction(tr("clear"), NasaColors.text1) { controller.clearFinished() }
            }
            // Each callback captures its own url, so a tap acts on the row it sits in even if the
            // order changes before the next recomposition.
            for ((url, p) in transfers) {
                TransferRow(p,
                    onCancel = { controller.cancel(url) },
                    onResume = { controller.resume(url) },
                    onDismiss = { controller.dismiss(url) })
            }
        }
        if (missing) Text(tr("s4_dl_offline_missing"), color = NasaColors.accent, fontSize = 12.sp)
        if (saved.isEmpty() && transfers.isEmpty()) {
            Text(tr("s_downloads_empty"), color = NasaColors.text2, fontSize = 13.sp)
        }
        // Saved copies come after the transfers, one card each, in the order offlineDownloads
        // holds them.
        for (item in saved) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
                    .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(item.title, color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // An empty result from formatBytesCompact drops the size line, leaving only
                    // the title.
                    val size = formatBytesCompact(item.sizeBytes)
                    if (size.isNotEmpty()) Text(size, color = NasaColors.text2, fontSize = 12.sp)
                }
                // False means the file is gone: the entry was dropped, so say why.
                TextAction(tr("s_moviedetail_play_offline"), NasaColors.accent) { missing = !state.playDownload(item) }
                Spacer(Modifier.width(8.dp))
                TextAction(tr("s_downloads_delete"), NasaColors.text1) { confirmDelete = item }
            }
        }
    }
    // Both confirming and dismissing reset confirmDelete to null, which is what closes the dialog
    // on the next recomposition.
    confirmDelete?.let { item ->
        DlConfirm(
            title = DownloadsDialogTexts.deleteTitle,
            text = { Text(item.title, color = NasaColors.text2, fontSize = 13.sp) },
            confirmLabel = tr("s_downloads_delete"),
            onConfirm = { state.deleteDownload(item); confirmDelete = null },
            onDismiss = { confirmDelete = null },
        )
    }
    // Same pattern as the single delete, driven by the boolean flag; the body text and title come
    // from DownloadsDialogTexts.
    if (confirmDeleteAll) {
        DlConfirm(
            title = DownloadsDialogTexts.deleteAllTitle,
            text = DownloadsDialogTexts.deleteAllBody,
            confirmLabel = tr("s_downloads_delete_all"),
            onConfirm = { state.deleteAllDownloads(); confirmDeleteAll = false },
            onDismiss = { confirmDeleteAll = false },
        )
    }
}

/**
 * One transfer card. The status line and buttons depend on the status: Running or Queued get
 * cancel, while every other status gets remove, with retry before it only when canResume is set.
 * Only a Running transfer shows the progress bar. Cancelled is worded as paused.
 */
@Composable
private fun TransferRow(p: DownloadProgress, onCancel: () -> Unit, onResume: () -> Unit, onDismiss: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.fileName.orEmpty(), color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // For Running, up to four parts are joined with " · " after blank ones are
                // dropped. For example, fraction 0.427 gives 42 (toInt truncates). The bytes part
                // is the downloaded size, followed by " / " and the total only when the total
                // formats to non-empty text. Speed gets "/s" only when it formats to non-empty
                // text, and an ETA that formats to nothing vanishes.
                val status = when (p.status) {
                    DownloadStatus.Running -> listOf(
                        tr("s2_moviedetail_downloading_pct", (p.fraction * 100).toInt()),
                        formatBytesCompact(p.downloadedBytes) + (formatBytesCompact(p.totalBytes).takeIf { it.isNotEmpty() }?.let { " / $it" } ?: ""),
                        formatBytesCompact(p.speedBytesPerSec).takeIf { it.isNotEmpty() }?.let { "$it/s" }.orEmpty(),
                        formatDurationShort(p.etaSeconds),
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    DownloadStatus.Queued -> tr("s3_appshell_queued")
                    DownloadStatus.Done -> tr("s_moviedetail_saved_offline")
                    DownloadStatus.Failed -> tr("s3_moviedetail_download_failed")
                    DownloadStatus.Cancelled -> tr("s_downloads_paused")
                    DownloadStatus.Idle -> ""
                }
                Text(status, color = NasaColors.text2, fontSize = 12.sp)
            }
            // While a transfer is still active, cancel is the only action offered.
            if (p.status == DownloadStatus.Running || p.status == DownloadStatus.Queued) {
                TextAction(tr("action_cancel"), NasaColors.text1, onCancel)
            } else {
                // Retry appears only when the progress says the transfer can resume; remove is
                // always offered in this branch.
                if (p.canResume) {
                    TextAction(tr("action_retry"), NasaColors.accent, onResume)
                    Spacer(Modifier.width(8.dp))
                }
                TextAction(tr("s_login_remove"), NasaColors.text1, onDismiss)
            }
        }
        // The bar reads p.fraction through a lambda, so the same fraction drives both the
        // percentage text and the bar.
        if (p.status == DownloadStatus.Running) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { p.fraction },
                modifier = Modifier.fillMaxWidth(),
                color = NasaColors.accent,
                trackColor = NasaColors.bg2,
            )
        }
    }
}

/** A small text button of the downloads and following lists. */
@Composable
internal fun TextAction(label: String, color: Color, onClick: () -> Unit) {
    // Modifier order matters: clip precedes background so the fill is rounded, and clickable
    // precedes padding so the whole padded pill reacts to a tap, not just the text.
    Text(
        label,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(NasaColors.bg2)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * Confirmation dialog with composable title and body slots. Confirm is an accent TextAction.
 * Cancel is styled like one but without the filled background.
 */
@Composable
private fun DlConfirm(
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest is the same callback as the cancel button, so closing the dialog any other
    // way also deletes nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextAction(confirmLabel, NasaColors.accent, onConfirm) },
        // Cancel holds the focus, so a stray OK press deletes nothing.
        dismissButton = {
            Text(
                tr("action_cancel"),
                color = NasaColors.text0,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.focusRequester(rememberScreenFocus()).clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onDismiss).padding(horizontal = 12.dp, vertical = 6.dp),
            )
        },
        title = title,
        text = text,
        containerColor = NasaColors.bg1,
        titleContentColor = NasaColors.text0,
        textContentColor = NasaColors.text1,
    )
}
