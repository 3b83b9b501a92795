/*
 * Renders the license activation screen, plus a trial banner that opens it. activationHeadline
 * turns the license fields of AppState into one ActivationHeadline, which then picks the title,
 * the subtitle, whether a retry button shows and where first focus lands; showSupportContact
 * decides whether the support block shows. ActivationScreen keeps the typed key, the message, the
 * error flag and two busy flags in remembered state holders, and hands those holders to
 * submitLicense and recheckLicense, which run in the screen's coroutine scope. The layout is a
 * header and a form, side by side at 720dp and wider and stacked otherwise. Only a screen that is
 * not forced can be closed, by back or by the maybe-later link, and both set state.showActivation
 * to false.
 */
package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.iptv.data.StoreBuild
import com.example.iptv.i18n.tr
import com.example.iptv.i18n.trPlural
import com.example.iptv.oneKeyCoversBothApps
import com.example.iptv.state.AppState
import com.example.iptv.state.showBothAppsPanel
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.PlatformBackHandler
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.overscan
import com.example.iptv.ui.components.BackToCloseHint
import com.example.iptv.ui.components.BothAppsPanel
import com.example.iptv.ui.components.PrimaryButton
import com.example.iptv.ui.components.SupportContactBlock
import com.example.iptv.ui.components.rememberBackToClose
import com.example.iptv.ui.components.rememberTvTextEntry

import kotlinx.coroutines.launch

import java.util.Locale

/**
 * What the activation screen says. [activationHeadline] below maps the license state to it.
 */
internal enum class ActivationHeadline(val titleKey: String) {
    /** No key stored yet, or it was cleared deliberately. */
    Activate("s_activation_title"),

    /** The stored key could not be checked, but nothing said it was refused. */
    Unverified("s_activation_unverified_title"),

    /** No license check has ever completed on this device. */
    Offline("s_activation_offline_title"),

    /** The license is active or in trial, but the connection to check it lapsed. */
    Reconnect("s_activation_reconnect_title"),

    /** The key itself was refused. */
    KeyRefused("s_activation_key_refused_title"),

    /** A registered key lapsing is the subscription ending, not a mis-typed key. */
    KeyLapsed("s_activation_title_expired"),

    /** A trial was refused with a reason. */
    TrialRefused("s_activation_title_expired"),

    /** The trial is over. */
    TrialEnded("s_activation_title_expired");
}

/**
 * The support details block appears only on the forced screen of an unbranded build.
 */
internal fun showSupportContact(forced: Boolean, brandId: String, brandName: String?): Boolean {
    // A screen the user opened deliberately never shows the support block, whatever the branding.
    if (!forced) return false
    // Any branding turns the block off: a non-blank brandId, or a brandName that is neither null
    // nor blank. For example, forced with brandId "" and brandName null gives true, while forced
    // with brandId "" and brandName "X" gives false.
    if (brandId.isNotBlank() || !brandName.isNullOrBlank()) return false
    // Reached only on a forced screen whose brandId is blank and whose brandName is null or blank.
    return true
}

/** Which headline to show. */
internal fun activationHeadline(
    forced: Boolean,
    neverChecked: Boolean,
    status: String?,
    reason: String?,
    unverified: Boolean = false,
): ActivationHeadline = when {
    // Checked and unreachable.
    forced && unverified -> ActivationHeadline.Unverified
    // No check has ever completed.
    neverChecked -> ActivationHeadline.Offline
    // A record exists and what lapsed is the link: one message for trial AND active.
    forced && (status == "active" || status == "trial") -> ActivationHeadline.Reconnect
    // Opened deliberately and the key was not refused.
    !forced && status != "expired" && status != "invalid" -> ActivationHeadline.Activate
    // Refused, and the reason is the subscription lapsing.
    status == "invalid" && reason == "expired" -> ActivationHeadline.KeyLapsed
    // Refused on its own say-so. Only the key can move this.
    status == "invalid" -> ActivationHeadline.KeyRefused
    // The branches are tried in order, so the earlier ones win. A forced screen with status
    // "active" gives Reconnect. A deliberate screen with status "trial" gives Activate. A
    // deliberate screen with status "invalid" and reason "expired" gives KeyLapsed. Status
    // "expired" gives TrialRefused when any reason is present and TrialEnded when it is null. On a
    // forced screen, any other status, null included, also falls through to TrialEnded.
    status == "expired" && reason != null -> ActivationHeadline.TrialRefused
    else -> ActivationHeadline.TrialEnded
}

/**
 * Builds the whole activation UI from AppState and local state. The header and the form are
 * lambdas, so the same content can be placed in either the two-column or the one-column layout
 * chosen below.
 */
@Composable
fun ActivationScreen(state: AppState) {
    // Each field is kept both as a holder and as a delegated var. The composable reads and writes
    // the var, and submitLicense receives the holder, so it can write its results back after this
    // composition has finished.
    val keyState = remember { mutableStateOf("") }
    var key by keyState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val isErrorState = remember { mutableStateOf(false) }
    var isError by isErrorState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Separate from `loading`, so the retry button tracks its own check.
    val retryingState = remember { mutableStateOf(false) }
    var retrying by retryingState
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val tv = LocalIsTv.current
    // Manual-only: no auto-activate, the user must type the key explicitly.
    val forced = state.licenseActivationRequired
    // Back closes a deliberately-opened activation, but never the forced one.
    PlatformBackHandler(enabled = !forced) { state.showActivation = false }
    // Passes whether the screen is forced; the result decides whether BackToCloseHint is drawn at
    // the bottom of the form.
    val backHint = rememberBackToClose(forced)

    // Counts only on the forced screen. A deliberately opened screen therefore never gets the
    // Offline headline, even on a device that has never completed a check.
    val neverChecked = forced && state.licenseNeverChecked
    val headline = activationHeadline(
        forced, neverChecked, state.licenseStatus, state.licenseReason, state.licenseUnverified,
    )
    // neverChecked is passed on as well, so the panel decision can depend on whether any check has
    // ever completed.
    val bothApps = showBothAppsPanel(
        oneKeyCoversBothApps(state.deviceId), state.brandId, state.brandName, neverChecked,
    )
    val showContact = showSupportContact(forced, state.brandId, state.brandName)
    // Headlines a reconnect can cure: focus lands on the retry button instead of the key field.
    val retryFirst = headline == ActivationHeadline.Offline ||
        headline == ActivationHeadline.Reconnect ||
        headline == ActivationHeadline.Unverified
    // KeyLapsed is also cured by a reconnect, so it gets the button too; KeyRefused does not.
    val showRetry = retryFirst || (headline == ActivationHeadline.KeyLapsed)
    // Remembered, so the same requester stays attached across recompositions. retryFocus is
    // attached only while the retry button is shown, but retryFirst implies showRetry, so the
    // focus request further down only targets it when it is attached.
    val retryFocus = remember { FocusRequester() }
    val keyFocus = remember { FocusRequester() }

    // Resolved here, during composition, and handed to submitLicense as plain strings, so the
    // coroutine has ready text for each outcome.
    val unreachable = tr("s_activation_error_unreachable")
    val invalidKey = tr("s_activation_error_invalid")
    val unverifiedRefusal = tr("s_activation_error_unverified")
    val lapsed = tr("s_activation_key_expired_subtitle")

    // Tablet/TV: two columns. Phone: one column.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(NasaColors.bg0).overscan(),
        contentAlignment = Alignment.Center,
    ) {
        // Example: an 800 by 450dp window is wide and short, so the panel gets 56dp and the
        // support block gets 80dp.
        val wide = maxWidth >= 720.dp
        val short = maxHeight < 480.dp

        val header: @Composable () -> Unit = {
            if (bothApps) {
                // Panel size: 52dp on one column, 56dp on a short wide window, 68dp on a tall wide
                // one.
                BothAppsPanel(if (!wide) 52.dp else if (short) 56.dp else 68.dp, wide)
            } else {
                GalrarenMark()
            }
            Spacer(Modifier.height(if (wide) 24.dp else 20.dp))
            Text(
                if (headline == ActivationHeadline.Activate) tr(headline.titleKey, state.appDisplayName)
                else tr(headline.titleKey),
                color = NasaColors.text0,
                fontSize = if (wide) 24.sp else 20.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = if (wide) 30.sp else 26.sp,
            )
            Spacer(Modifier.height(if (wide) 8.dp else 6.dp))
            // Refusals carry the server's own message when it sent one.
            val subtitle = when (headline) {
                ActivationHeadline.Offline -> tr("s_activation_offline_subtitle")
                ActivationHeadline.Reconnect -> tr("s_activation_reconnect_subtitle")
                ActivationHeadline.Unverified -> tr("s_activation_unverified_subtitle")
                ActivationHeadline.KeyLapsed -> tr("s_activation_key_expired_subtitle")
                // Uses the server's licenseMessage when it is non-null, and falls back to the
                // generic expired subtitle otherwise.
                ActivationHeadline.KeyRefused, ActivationHeadline.TrialRefused ->
                    state.licenseMessage ?: tr("s_activation_subtitle_expired")
                ActivationHeadline.TrialEnded -> tr("s_activation_subtitle_expired")
                // On a deliberate screen during a trial, the subtitle states the days left;
                // otherwise it shows the default subtitle.
                ActivationHeadline.Activate -> if (state.licenseStatus == "trial")
                    tr("s2_activation_subtitle_trial", state.trialDaysLeft) else tr("s_activation_subtitle_default")
            }
            // On a TV with the support block below, the subtitle is capped so the block still fits.
            Text(
                subtitle, color = NasaColors.text2, fontSize = if (wide) 13.sp else 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = if (wide) 19.sp else 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (showContact && tv) 4 else Int.MAX_VALUE,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Content),
            )
            if (showContact) {
                Spacer(Modifier.height(16.dp))
                // The height cases are checked in order. A short window wins over TV, and TV wins
                // over wide; for example, a 960 by 540dp TV is not short, so it gets 96dp.
                SupportContactBlock(
                    when {
                        short -> 80.dp
                        tv -> 96.dp
                        wide -> 104.dp
                        else -> 110.dp
                    },
                )
            }
            if (showRetry) {
                Spacer(Modifier.height(18.dp))
                PrimaryButton(
                    text = if (retrying) tr("s_activation_checking") else tr("action_retry"),
                    onClick = {
                        if (!retrying) {
                            // The retrying check makes repeated presses harmless while a check is
                            // in flight. The old message and error are cleared before the new
                            // check starts.
                            retrying = true; msg = null; isError = false
                            // Retry does not touch `loading`, so a retry in flight leaves the
                            // activate button free, and the reverse; recheckLicense clears
                            // `retrying` when the check ends.
                            scope.launch { recheckLicense(state, retryingState) }
                        }
                    },
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth().focusRequester(retryFocus),
                )
            }
        }

        val form: @Composable () -> Unit = {
            // Initial focus: the retry button when a reconnect is the cure, the key field otherwise.
            LaunchedEffect(retryFirst) {
                // Lets the composition land before focus moves, so the request
                // never reaches a node which has not been laid out.
                withFrameNanos { }
                // The effect is keyed on retryFirst, so it runs again when the headline moves
                // between the reconnect group and the others. For example, if a retry turns
                // Offline into KeyRefused, focus moves to the key field.
                if (retryFirst) retryFocus.requestFocus() else keyFocus.requestFocus()
            }
            // The field opens on focus only where nothing else is meant to take it.
            val entry = rememberTvTextEntry(!retryFirst && (!showContact || !tv))
            val ringed = tv && entry.ringed
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .clip(RoundedCornerShape(12.dp)).background(NasaColors.bg2)
                    .border(
                        if (ringed) 2.dp else 1.dp,
                        if (isError) NasaColors.danger else if (ringed) NasaColors.accent else NasaColors.line,
                        RoundedCornerShape(12.dp),
                    )
                    .focusRequester(keyFocus).then(entry.wrapper)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Lock, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = NasaColors.accent,
                )
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    // The placeholder comes before the field inside the Box, so it is drawn
                    // underneath and disappears once one character is typed.
                    if (key.isEmpty()) {
                        Text(tr("s_activation_key_placeholder"), color = NasaColors.text2, fontSize = 14.sp)
                    }
                    BasicTextField(
                        value = key,
                        onValueChange = {
                            val cleaned = it.uppercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() || c == '-' }
                            key = cleaned.take(40); isError = false; msg = null
                        },
                        modifier = Modifier.fillMaxWidth().then(entry.field),
                        textStyle = TextStyle(color = NasaColors.text0, fontSize = 15.sp),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType = KeyboardType.Ascii,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(NasaColors.accent),
                    )
                    // Catches the tap on top of the field, so editing starts only through the entry.
                    if (entry.needsTapCatcher) {
                        // Drawn after the field, so it lies on top and receives taps before the
                        // field does.
                        Box(Modifier.matchParentSize().then(entry.tapToEdit))
                    }
                }
            }
            msg?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    it, color = if (isError) NasaColors.danger else NasaColors.accent,
                    fontSize = 12.sp, textAlign = TextAlign.Center,
                    style = LocalTextStyle.current.copy(textDirection = TextDirection.Content),
                )
            }
            // The device id, with a copy button.
            if (state.deviceId.isNotBlank()) {
                val clipboard = LocalClipboardManager.current
                // Remembered per composition and never reset here, so the button keeps the copied
                // label until the block leaves the composition.
                var copied by remember { mutableStateOf(false) }
                Spacer(Modifier.height(16.dp))
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(NasaColors.bg1)
                        .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp))
                        .padding(14.dp),
                ) {
                    Text(
                        tr("s_activation_device_id_label"),
                        color = NasaColors.text2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            state.deviceId, modifier = Modifier.weight(1f),
                            color = NasaColors.text0, fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.width(10.dp))
                        Box(
                            Modifier.clip(RoundedCornerShape(8.dp)).background(NasaColors.accentSoft)
                                .clickable { clipboard.setText(AnnotatedString(state.deviceId)); copied = true }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                        ) {
                            Text(
                                if (copied) tr("s_activation_copied") else tr("s_activation_copy"),
                                color = NasaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        tr("s_activation_device_id_hint"),
                        color = NasaColors.text3, fontSize = 10.sp,
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            PrimaryButton(
                text = if (loading) tr("s_activation_activating") else tr("s_activation_activate"),
                onClick = {
                    if (!loading && key.isNotBlank()) {
                        loading = true; isError = false; msg = null
                        scope.launch {
                            // Receives the state holders, so it can clear the key, end loading and
                            // set the error flag and message once the outcome is known.
                            submitLicense(
                                state, keyState, loadingState, isErrorState, msgState,
                                unreachable, unverifiedRefusal, lapsed, invalidKey,
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(22.dp))
            if (StoreBuild.linksOut) {
                Text(
                    tr("s_activation_buy_link"),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { uriHandler.openUri("https://store.example/buy") }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = NasaColors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            } else {
                // Store build: no purchase link.
                Text(
                    tr("s_activation_key_required"),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = NasaColors.text2, fontSize = 12.sp, textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }
            if (!forced) {
                Spacer(Modifier.height(6.dp))
                Text(
                    tr("s_activation_maybe_later"),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { state.showActivation = false }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = NasaColors.text2, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
            }
            if (backHint) {
                Spacer(Modifier.height(16.dp))
                BackToCloseHint()
            }
        }

        // The form column is fixed at 360dp and the header takes the rest of the width. At the
        // 880dp cap, minus 64dp of padding and the 48dp gap, the header gets 408dp.
        if (wide) {
            // Short windows scroll; tall ones are unaffected.
            Row(
                modifier = Modifier.widthIn(max = 880.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { header() }
                Spacer(Modifier.width(48.dp))
                Column(
                    modifier = Modifier.width(360.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { form() }
            }
        } else {
            // The 360dp cap includes 24dp of padding on each side, which leaves 312dp for the
            // content.
            Column(
                modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                header()
                Spacer(Modifier.height(22.dp))
                form()
            }
        }
    }
}

/**
 * Trial banner: a rounded pill with the days left that opens the activation screen.
 */
@Composable
fun TrialBanner(state: AppState, modifier: Modifier = Modifier) {
    // The 999dp corner radius rounds both ends fully, so the row is drawn as a pill at any height.
    // A tap sets showActivation, which opens a screen that is not forced, so back and maybe-later
    // can close it again.
    Row(
        modifier.padding(top = 8.dp)
            .clip(RoundedCornerShape(999.dp)).background(NasaColors.accentSoft)
            .border(1.dp, NasaColors.accent.copy(alpha = 0.30f), RoundedCornerShape(999.dp))
            .clickable { state.showActivation = true }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // trPlural picks the plural form of the text from state.trialDaysLeft.
        Text(trPlural("p_trial_days_left", state.trialDaysLeft), color = NasaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        Text(tr("s_activation_activate"), color = NasaColors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
