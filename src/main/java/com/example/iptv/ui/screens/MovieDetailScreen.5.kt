package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.AppLoading

// Content of the metadata row: rating chip, duration, "Movie" type label,
// release date, first genre and the loading indicator.
@Composable
private fun FlowRowScope.MetaRowContent(
    movie: Movie,
    details: MovieDetails?,
    loading: Boolean,
) {
    // Star rating chip, shown only when the movie has a rating
    val rating = movie.ratingFiveBased
    if (rating != null) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(NasaColors.accentSoft)
                .padding(horizontal = 9.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the rating text beside the star carries the value.
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = NasaColors.accent,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = formatOneDecimal(rating),
                color = NasaColors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // Dot-separated bits: duration, "Movie" type label, release date and first genre;
    // blank or missing values are left out.
    val bits = listOfNotNull<String>(
        details?.duration?.takeIf { it.isNotBlank() },
        tr("s_moviedetail_movie"),
        details?.releaseDate?.takeIf { it.isNotBlank() },
        details?.genre?.takeIf { it.isNotBlank() }?.split(",")?.firstOrNull()?.trim(),
    )
    // The "Movie" label is never dropped, so bits always holds at least one entry; genre keeps
    // only the first comma-separated value, so "Drama, Comedy" becomes "Drama".
    bits.forEachIndexed { i, b ->
        if (i > 0) {
            // A dot goes before every entry but the first, so four entries give three dots and no
            // dot leads or trails.
            Text(
                "·",
                modifier = Modifier.align(Alignment.CenterVertically),
                color = NasaColors.text3,
                fontSize = 12.sp,
            )
        }
        Text(
            b,
            modifier = Modifier.align(Alignment.CenterVertically),
            color = NasaColors.text1,
            fontSize = 12.sp,
        )
    }
    if (loading) {
        // The indicator follows the last entry in the same flow and is centered vertically like
        // the text.
        AppLoading(Modifier.align(Alignment.CenterVertically), 48.dp)
    }
}
