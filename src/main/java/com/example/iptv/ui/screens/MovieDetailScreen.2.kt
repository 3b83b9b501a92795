package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.data.DownloadProgress
import com.example.iptv.data.DownloadStatus
import com.example.iptv.domain.Movie
import com.example.iptv.domain.MovieDetails
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors
import kotlin.ranges.coerceIn

@Composable
private fun MetaRow(movie: Movie, details: MovieDetails, loading: Boolean) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The year falls back from details to movie, then to the unknown label.
        Pill(details.year?.toString() ?: movie.year?.toString() ?: tr("movie_year_unknown"), mono = true)
        (details.rating ?: movie.rating)?.takeIf { it != "0.0" && it.isNotBlank() }?.let {
            Pill(tr("movie_meta_rating", it), strong = true)
        }
        // The loading pill shows only while details have neither genre nor plot.
        if (loading && details.genre.isBlank() && details.plot.isBlank()) Pill(tr("movie_meta_loading"))
    }
}

@Composable
private fun DownloadStatusBar(download: DownloadProgress, saved: Boolean) {
    val label = when {
        // A running download with no fraction yet falls through to the generic label. Percent
        // truncates, so 0.456 shows 45.
        download.status == DownloadStatus.Running && download.fraction > 0f ->
            tr("s2_moviedetail_downloading_pct", (download.fraction * 100).toInt())

        // Running is checked before saved, so an active download hides the saved label. Failed
        // shows only when not saved.
        download.status == DownloadStatus.Running -> tr("s_moviedetail_downloading")
        saved -> tr("s_moviedetail_saved_offline")
        download.status == DownloadStatus.Failed -> tr("s3_moviedetail_download_failed")
        else -> null
    } ?: return
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Text(label, color = NasaColors.text2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (download.status == DownloadStatus.Running) {
            Spacer(Modifier.height(6.dp))
            // Track with the filled portion drawn on top
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(NasaColors.bg2)) {
                // The fraction is clamped so the fill never exceeds the track. 1.2 fills it fully,
                // and a negative value draws nothing.
                Box(Modifier.fillMaxWidth(download.fraction.coerceIn(0f, 1f)).height(4.dp).clip(RoundedCornerShape(2.dp)).background(NasaColors.accent))
            }
        }
    }
}
