package com.example.iptv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Queue
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

import com.example.iptv.data.FavShareCreated
import com.example.iptv.data.downloadsAvailable
import com.example.iptv.i18n.tr
import com.example.iptv.i18n.trPlural
import com.example.iptv.state.AppState
import com.example.iptv.state.HomeStyle
import com.example.iptv.state.Screen
import com.example.iptv.theme.AppThemes
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.components.CopyableValueField
import com.example.iptv.ui.components.GenreChip
import com.example.iptv.ui.components.HomeStyleChoices
import com.example.iptv.ui.components.LanguageChips
import com.example.iptv.ui.components.SectionHeader
import com.example.iptv.ui.components.ShellTopLeadIn
import com.example.iptv.ui.components.StartScreenChoices
import com.example.iptv.ui.components.SupportContactBlock

@Composable
fun SettingsScreen(state: AppState, contentModifier: Modifier) {
    var sharing by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }

    // The screens whose Back returns here.
    val screens = buildList {
        add(SettingItem(tr("s_settings_playlists"), tr("s_dp_this_device_hint"), Icons.Filled.PlaylistPlay,
            onClick = { state.screen = Screen.DevicePlaylists }, descriptionLines = 2))
        add(SettingItem(tr("s_parental_title"), tr("s_parental_pin_description"), Icons.Filled.Lock,
            onClick = { state.screen = Screen.ParentalControl }, descriptionLines = 2))
        add(SettingItem(tr("s_kids_title"), tr("s_kids_description"), Icons.Filled.ChildCare,
            onClick = { state.screen = Screen.KidsMode }, descriptionLines = 2))
        add(SettingItem(tr("s_hidden_title"), "", Icons.Filled.VisibilityOff, onClick = { state.screen = Screen.HiddenContent }))
        add(SettingItem(tr("s_settings_home_content"), tr("s_home_content_desc"), Icons.Filled.Dashboard,
            onClick = { state.screen = Screen.HomeContent }))
        if (!state.adultRevealed) {
            add(SettingItem(tr("s_age_title"), tr("s_age_subtitle"), Icons.Filled.VerifiedUser, onClick = { state.screen = Screen.AgeCheck }))
        } else {
            add(SettingItem(tr("s_settings_hide_adult"), "", Icons.Filled.VisibilityOff, onClick = { state.revealAdultContent(false) }))
        }
        add(SettingItem(tr("whatsnew_title"), tr("whatsnew_subtitle"), Icons.Filled.NewReleases, onClick = { state.screen = Screen.WhatsNew }))
        if (state.remindersSupported) {
            add(SettingItem(tr("s_reminders_title"), "", Icons.Filled.Alarm, onClick = { state.screen = Screen.Reminders }))
        }
        // In the Classic style Downloads is reached from Home.
        if (downloadsAvailable && state.homeStyle != HomeStyle.Classic) {
            add(SettingItem(tr("s_downloads_title"), "", Icons.Filled.Download, onClick = { state.screen = Screen.Downloads }))
        }
    }
    val onOff = { on: Boolean -> if (on) "s_settings_on" else "s_settings_off" }
    val toggles = listOf(
        SettingItem(tr("s_settings_notifications"), tr(onOff(state.notificationsEnabled)), Icons.Filled.Notifications,
            onClick = { state.updateNotificationsEnabled(!state.notificationsEnabled) }, toggled = state.notificationsEnabled),
        SettingItem(tr("s_settings_auto_follow"), tr(onOff(state.autoFollowFavorites)), Icons.Filled.NotificationsActive,
            onClick = { state.updateAutoFollowFavorites(!state.autoFollowFavorites) }, toggled = state.autoFollowFavorites),
        SettingItem(tr("s_downloads_queue"), tr(onOff(state.downloadQueueMode)), Icons.Filled.Queue,
            onClick = { state.updateDownloadQueueMode(!state.downloadQueueMode) }, toggled = state.downloadQueueMode),
        SettingItem(tr("s_settings_account_sync"), tr(onOff(state.accountSyncConsent == true)), Icons.Filled.CloudSync,
            onClick = { if (state.accountSyncConsent == true) state.declineAccountSync() else state.requestAccountSyncPrompt() },
            toggled = state.accountSyncConsent == true),
    )
    val data = listOf(
        SettingItem(tr("s_login_refresh"), state.dataStatusLine() ?: state.lastRefreshLabel, Icons.Filled.Refresh,
            onClick = { state.refreshAll() }),
        SettingItem(tr("s_settings_favshare"), "", Icons.Filled.Share, onClick = { sharing = true }),
        SettingItem(tr("s_settings_favimport"), "", Icons.Filled.Upload, onClick = { importing = true }),
    )
    val status = state.licenseStatus.orEmpty()
    val licence = SettingItem(
        tr("s_activation_title"),
        if (status == "trial") trPlural("p_trial_days_left", state.trialDaysLeft) else status,
        Icons.Filled.Key, onClick = { state.showActivation = true },
    )

    Column(
        contentModifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ShellTopLeadIn()
        screens.forEach { SettingRow(it) }
        AppNoticesSection(state)
        toggles.forEach { SettingRow(it) }

        SectionHeader(tr("s5_start_screen_title"))
        StartScreenChoices(state.startScreen, state::updateStartScreen)
        SectionHeader(tr("s5_home_prompt_title"))
        HomeStyleChoices(state.homeStyle, state::updateHomeStyle)
        SectionHeader(tr("s3_onboarding_feature_language_title"))
        LanguageChips(state)
        SectionHeader(tr("s_settings_theme"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppThemes.all.forEach { t -> GenreChip(t.label, AppThemes.current == t, { state.setTheme(t) }) }
        }
        SectionHeader(tr("s_settings_accent"))
        SaveField(state.userAccent.orEmpty()) { state.applyUserAccent(it.trim().ifBlank { null }) }
        SectionHeader(tr("s_settings_ui_scale"))
        Stepper("${(state.uiScale * 100).roundToInt()}%", { state.applyUiScale(state.uiScale - 0.05f) }, { state.applyUiScale(state.uiScale + 0.05f) })
        SectionHeader(tr("s_settings_intro_skip"))
        Stepper(
            if (state.introSkipSeconds == 0) tr("s_settings_off") else "${state.introSkipSeconds} s",
            { state.updateIntroSkipSeconds(state.introSkipSeconds - 5) },
            { state.updateIntroSkipSeconds(state.introSkipSeconds + 5) },
        )
        SectionHeader(tr("s_settings_contact_email"))
        SaveField(state.contactEmail.orEmpty()) { state.updateContactEmail(it) }

        data.forEach { SettingRow(it) }

        SettingRow(licence)
        CopyableValueField(tr("s_activation_device_id_label"), state.deviceId)
        SupportContactBlock(qrSize = 96.dp)
        Spacer(Modifier.height(24.dp))
    }

    if (sharing) FavShareDialog(state) { sharing = false }
    if (importing) FavImportDialog(state) { importing = false }
}

@Composable
private fun SettingRow(item: SettingItem) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(NasaColors.bg1)
            .then(if (item.onClick != null) Modifier.clickable(onClick = item.onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(item.icon, null, Modifier.size(20.dp), tint = item.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (item.description.isNotBlank()) {
                Text(item.description, color = NasaColors.text2, fontSize = 12.sp, maxLines = item.descriptionLines)
            }
        }
        item.toggled?.let { on ->
            Switch(on, { item.onClick?.invoke() }, colors = SwitchDefaults.colors(checkedTrackColor = NasaColors.accent))
        }
    }
}

/** A text field with a Save action; [onSave] gets the typed text. */
@Composable
private fun SaveField(initial: String, onSave: (String) -> Unit) {
    var text by remember(initial) { mutableStateOf(initial) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp)).background(NasaColors.bg2)
                .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            BasicTextField(text, { text = it }, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = NasaColors.text0, fontSize = 14.sp), cursorBrush = SolidColor(NasaColors.accent))
        }
        TextButton({ onSave(text) }) { Text(tr("s_settings_save"), color = NasaColors.accent) }
    }
}

@Composable
private fun Stepper(value: String, onLess: () -> Unit, onMore: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onLess) { Text("−", color = NasaColors.accent, fontSize = 18.sp) }
        Text(value, color = NasaColors.text0, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        TextButton(onMore) { Text("+", color = NasaColors.accent, fontSize = 18.sp) }
    }
}

/** Creates a share of the favourites and shows its code. */
@Composable
private fun FavShareDialog(state: AppState, onClose: () -> Unit) {
    var result by remember { mutableStateOf<FavShareCreated?>(null) }
    LaunchedEffect(Unit) { result = state.shareFavorites() }
    AlertDialog(
        onDismissRequest = onClose,
        title = favShareTitle,
        text = {
            val r = result
            when {
                r == null -> Text(tr("loading"), color = NasaColors.text2)
                !r.ok -> Text(r.message.ifBlank { tr("err_generic") }, color = NasaColors.danger)
                r.code.isBlank() -> Text(tr("s5_favorites_empty"), color = NasaColors.text2)
                else -> CopyableValueField(tr("s_settings_favshare_code"), r.code, locked = true)
            }
        },
        confirmButton = { TextButton(onClose) { Text(tr("s5_home_prompt_done"), color = NasaColors.accent) } },
        containerColor = NasaColors.bg1,
    )
}

/** Imports favourites shared under a code. */
@Composable
private fun FavImportDialog(state: AppState, onClose: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf<AppState.FavImportSummary?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        title = favImportTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp)).background(NasaColors.bg2)
                        .border(1.dp, NasaColors.line, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                        textStyle = TextStyle(color = NasaColors.text0, fontSize = 15.sp), cursorBrush = SolidColor(NasaColors.accent))
                }
                summary.value?.let { s ->
                    if (s.ok) {
                        Text(tr("s_settings_favimport_done", s.added, s.already, s.missing.size), color = NasaColors.text1)
                    } else {
                        Text(s.message.ifBlank { tr("err_generic") }, color = NasaColors.danger)
                    }
                }
            }
        },
        confirmButton = {
            TextButton({
                busy.value = true
                scope.launch { importFavoritesFromCode(state, code, summary, busy) }
            }, enabled = !busy.value && code.value.isNotBlank()) {
                Text(tr("s_settings_favimport"), color = NasaColors.accent)
            }
        },
        dismissButton = { TextButton(onClose) { Text(tr("action_cancel"), color = NasaColors.text2) } },
        containerColor = NasaColors.bg1,
    )
}
