package com.example.iptv.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.example.iptv.domain.EpgEntry

// One row per programme; only finished programmes with an archive get a catch-up action.
internal fun LazyListScope.scheduleItems(
    schedule: List<EpgEntry>,
    key: (EpgEntry) -> String,
    now: Long,
    onCatchUp: (EpgEntry) -> Unit
) {
    // Catch-up needs both an archive and a finished programme: an entry ending exactly at now
    // counts as finished.
    items(schedule, key = key) { e ->
        val cu: (() -> Unit)? = if (e.hasArchive && e.end <= now) {
            { onCatchUp(e) }
        } else {
            // A null action tells the row to offer no catch-up.
            null
        }
        GuideProgramRow(e, now, cu)
    }
}
