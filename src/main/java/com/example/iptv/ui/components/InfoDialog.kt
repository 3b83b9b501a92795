/*
 * Shows a dialog with a title and a scrolling list of label/value rows, and formats second counts
 * as hour/minute text. TitleInfoDialog picks one of three bodies: the rows, the loading text or
 * the empty text. Each row is drawn by InfoRow. The close text and tapping outside the dialog both
 * call the same onDismiss callback.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.theme.NasaColors

/**
 * Info dialog showing label/value rows for a title. [rows] empty + [loading] = fetching state;
 * empty + !loading = nothing available.
 */
@Composable
fun TitleInfoDialog(
    title: String,
    rows: List<Pair<String, String>>,
    loading: Boolean,
    loadingLabel: String,
    emptyLabel: String,
    closeLabel: String,
    onDismiss: () -> Unit,
) {
    // The close button is a clickable Text rather than a Button. It gets a focus requester from
    // rememberScreenFocus, so it can take focus.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Text(
                closeLabel,
                modifier = Modifier
                    .focusRequester(rememberScreenFocus())
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = NasaColors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        title = {
            Text(
                text = title,
                color = NasaColors.text0,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Branch order matters: rows win over loading. If two rows arrive while loading is
                // still true, the rows are shown, not loadingLabel.
                when {
                    rows.isNotEmpty() -> rows.forEach { (label, body) -> InfoRow(label, body) }
                    loading -> Text(loadingLabel, color = NasaColors.text2, fontSize = 12.sp)
                    else -> Text(emptyLabel, color = NasaColors.text2, fontSize = 12.sp)
                }
            }
        },
        containerColor = NasaColors.bg1,
        titleContentColor = NasaColors.text0,
        textContentColor = NasaColors.text1,
    )
}

/**
 * Draws one row: an uppercased accent label, then the body text, with 12dp below each row to
 * separate entries.
 */
@Composable
private fun InfoRow(label: String, body: String) {
    Column(modifier = Modifier.padding(bottom = 12.dp)) {
        Text(
            text = label.uppercase(),
            color = NasaColors.accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(3.dp))
        Text(body, color = NasaColors.text1, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/** Formats a duration in seconds as a compact h/m string. */
fun formatDurationSecs(secs: Int): String {
    // Seconds left over after whole minutes are dropped. For example, 3725 gives h=1 and
    // m=125/60=2, so the result is "1h 2m".
    val h = secs / 3600
    val m = (secs % 3600) / 60
    // Under an hour only minutes are shown, so 59 seconds gives "0m".
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}
