/*
 * Shows one value with a Copy control that puts the full value on the clipboard and switches its
 * label to the copied text. A copied flag drives this: a tap sets it, the label reads it, and a
 * LaunchedEffect keyed on it clears it after 1.5 s. The label row, the value box and the optional
 * divider stack in one Column.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors
import kotlinx.coroutines.delay

/**
 * A labelled read-only value with a copy action that reports "Copied" for a moment. [locked]
 * marks a value fixed to this device with a lock; a field that is not [last] in its group draws a
 * divider under itself.
 */
@Composable
@Suppress("DEPRECATION")
fun CopyableValueField(label: String, value: String, locked: Boolean = false, last: Boolean = true) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied: turning it true starts the 1 500 ms wait, and turning it false relaunches
    // the effect, which then does nothing. A second tap while copied is still true leaves the key
    // unchanged, so the running wait is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_500)
            copied = false
        }
    }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (locked) {
                // With no content description, screen readers skip the lock icon.
                Icon(Icons.Filled.Lock, null, tint = NasaColors.text2, modifier = Modifier.size(11.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text(label.uppercase(), color = NasaColors.text2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(NasaColors.bg2)
                .border(1.dp, NasaColors.line, RoundedCornerShape(10.dp))
                .padding(start = 12.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The value is kept to one line with an ellipsis; weight 1 gives it the remaining
            // width, so the copy control keeps its size.
            Text(
                value, color = NasaColors.text0, fontSize = 14.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            Box(
                Modifier
                    .tapScale(onClick = { clipboard.setText(AnnotatedString(value)); copied = true })
                    .clip(RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(
                    if (copied) tr("s_activation_copied") else tr("s_activation_copy"),
                    color = NasaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        // No divider is drawn under the last field, so a group ends without a trailing line.
        if (!last) {
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(NasaColors.line))
        }
    }
}
