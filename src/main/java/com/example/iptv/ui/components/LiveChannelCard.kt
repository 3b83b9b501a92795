/*
 * Provides a labelled section header and a compact tile for one live channel. Both are stateless.
 * The header shows a count only when one is passed, and the tile reads its logo, number and name
 * from a Channel and reports taps through onClick.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.iptv.domain.Channel
import com.example.iptv.theme.NasaColors

/** A section title with an optional item [count] beside it. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier, count: String? = null) {
    // count is taken as a ready-made string, so the caller decides how the number is written.
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // A null count leaves out both the spacer and the text, so the title stands alone.
        if (count != null) {
            Spacer(Modifier.width(8.dp))
            Text(count, color = NasaColors.text2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A live channel tile: its logo, number and name. */
@Composable
fun LiveChannelCard(channel: Channel, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // tapScale is applied before clip and border, so it covers the whole tile; the 10dp padding
    // falls inside the border.
    Row(
        modifier
            .tapScale(onClick = onClick)
            .clip(RoundedCornerShape(12.dp))
            .background(NasaColors.bg1)
            .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 44dp bg2 box gives every logo the same frame, and that frame stays filled even when
        // streamIcon is null.
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(NasaColors.bg2)) {
            // Fit is used instead of Crop so wide or tall logos show whole inside the 4dp inset.
            AsyncImage(
                model = channel.streamIcon,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.size(44.dp).padding(4.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        // Numbers of 0 or below are hidden together with their spacer, so the name then follows
        // the logo directly.
        if (channel.num > 0) {
            Text("${channel.num}", color = NasaColors.text2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
        }
        // The name is limited to one line with an ellipsis, so a long name does not make the tile
        // taller.
        Text(
            channel.name, color = NasaColors.text0, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
