package com.example.iptv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.iptv.domain.MovieDetails
import com.example.iptv.i18n.tr
import com.example.iptv.ui.LocalIsCompact

// Lays out the cast, director and genre blocks of a movie in a column
// on compact screens and in a row otherwise.
@Composable
private fun InfoSection(details: MovieDetails?) {
    if (details == null) return
    // Null or blank fields are dropped, so only filled blocks get a heading and a slot.
    val blocks = listOfNotNull(
        details.cast?.takeIf { it.isNotBlank() }?.let { tr("s_moviedetail_cast") to it },
        details.director?.takeIf { it.isNotBlank() }?.let { tr("s_moviedetail_director") to it },
        details.genre?.takeIf { it.isNotBlank() }?.let { tr("s_moviedetail_genres") to it }
    )
    // With every field blank, nothing is emitted, not even spacing.
    if (blocks.isEmpty()) return
    val compact = LocalIsCompact.current
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            blocks.forEach { (t, b) -> InfoBlock(t, b, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
            // Equal weights split the row width evenly among however many blocks remain, e.g. two
            // blocks get half each.
            blocks.forEach { (t, b) -> InfoBlock(t, b, Modifier.weight(1f)) }
        }
    }
}
