package com.example.iptv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

/** Dialog title. */
internal val AccountSyncConsentTitle: @Composable () -> Unit = {
    Text(
        tr("s_account_sync_title"),
        color = NasaColors.text0,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Dialog body. Splits `s_account_sync_body` on newline separators and renders
 * each non-blank paragraph with [ConsentParagraph].
 */
internal val AccountSyncConsentBody: @Composable () -> Unit = {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The translated body keeps its paragraphs in one string, so it is split here; a blank
        // line between paragraphs yields an empty piece, and the column spacing already gives the
        // gap between them.
        tr("s_account_sync_body").split("\n").forEach { paragraph ->
            if (paragraph.isNotBlank()) {
                // Blank pieces are skipped so doubled or trailing newlines never add empty
                // paragraphs or extra 8.dp gaps.
                ConsentParagraph(paragraph)
            }
        }
    }
}
