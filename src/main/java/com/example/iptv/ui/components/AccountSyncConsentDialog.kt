package com.example.iptv.ui.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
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

/**
 * The prompt asking whether this device may use the user's account.
 *
 * - [onAllow] — the user opts in.
 * - [onNotNow] — the user declines.
 * - [onDismiss] — system dismiss (e.g. Back).
 */
@Composable
fun AccountSyncConsentDialog(
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Focus target for the "Not now" choice, so it is reachable with a TV remote.
    val notNowFocus = rememberScreenFocus()
    // Back still reaches onDismiss, which is separate from onNotNow, so a caller can tell a
    // dismissal from an explicit decline.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ConsentChoice(tr("s_account_sync_allow"), NasaColors.accent, onAllow)
        },
        dismissButton = {
            ConsentChoice(tr("s_account_sync_not_now"), NasaColors.text0, onNotNow, Modifier.focusRequester(notNowFocus))
        },
        title = AccountSyncConsentTitle,
        text = AccountSyncConsentBody,
        // An accidental tap outside the dialog shouldn't decide for the user either way.
        properties = DialogProperties(dismissOnClickOutside = false),
        containerColor = NasaColors.bg1,
        titleContentColor = NasaColors.text0,
        textContentColor = NasaColors.text1,
    )
}

/**
 * A consent-dialog paragraph that is a focus target, with a visible indication when focused.
 */
@Composable
private fun ConsentParagraph(text: String) {
    // One interaction source is shared by focusable and indication, so the paragraph shows the
    // indication while it holds focus.
    val interaction = remember { MutableInteractionSource() }
    // Clip is applied before indication, so the focus highlight follows the rounded corners;
    // padding comes last, so it sits inside the highlight.
    Text(
        text = text,
        color = NasaColors.text1,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .indication(interaction, LocalIndication.current)
            .focusable(interactionSource = interaction)
            .padding(horizontal = 4.dp, vertical = 2.dp),
    )
}

/**
 * A clickable text choice used as a consent-dialog button.
 */
@Composable
private fun ConsentChoice(
    label: String,
    color: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes first in the chain, so a focus requester passed in, as for "Not
    // now", attaches to the whole choice. Clip precedes clickable, so the ripple stays within the
    // rounded shape, and padding after clickable enlarges the touch target.
    Text(
        text = label,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}
