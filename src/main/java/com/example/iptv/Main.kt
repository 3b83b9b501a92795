/*
 * Starts the desktop program and draws its whole interface. Saved reminders are armed again before
 * anything opens. The application then opens the main window, adds a tray icon where the desktop
 * supports one, and opens an always-on-top floating window while a floating request is set. App
 * runs the start-up effects, owns the one player engine and chooses which URL it plays. It then
 * shows the first gate screen that applies, or AppShell once every gate is passed. Escape in the
 * main window and the screens' own Back both go through goBack. goBack shares exitToast and
 * exitArmed with AppShell's toast timer, so a second Back while the toast is armed ends the
 * program.
 */
package com.example.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.example.iptv.data.DesktopNotifier
import com.example.iptv.data.PendingDeepLink
import com.example.iptv.data.PersistenceStore
import com.example.iptv.data.rescheduleAllReminders
import com.example.iptv.i18n.LocalLanguage
import com.example.iptv.i18n.tr
import com.example.iptv.i18n.translate
import com.example.iptv.player.CaptureFlagApplier
import com.example.iptv.player.DesktopCaptureShield
import com.example.iptv.player.DesktopFloating
import com.example.iptv.player.DesktopFloatingLevel
import com.example.iptv.player.DesktopWindowControl
import com.example.iptv.player.FloatingPlayback
import com.example.iptv.player.FloatingRequest
import com.example.iptv.player.FloatingWindowLifecycle
import com.example.iptv.player.Player
import com.example.iptv.player.ScreenMirroring
import com.example.iptv.player.VideoPlayer
import com.example.iptv.player.WindowsBorderlessFullscreen
import com.example.iptv.player.captureAllowedOn
import com.example.iptv.player.closeFloatingWindow
import com.example.iptv.player.engineUrlFor
import com.example.iptv.player.playsSavedCopyFor
import com.example.iptv.player.rememberPlayer
import com.example.iptv.state.AppState
import com.example.iptv.state.HomeStyle
import com.example.iptv.state.Screen
import com.example.iptv.state.popScreen
import com.example.iptv.state.rememberAppState
import com.example.iptv.theme.NasaColors
import com.example.iptv.theme.NasaTheme
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.components.AccountSyncConsentDialog
import com.example.iptv.ui.components.HomeStyleDialog
import com.example.iptv.ui.components.MiniPlayerOverlay
import com.example.iptv.ui.components.SignOutBody
import com.example.iptv.ui.components.SignOutTitle
import com.example.iptv.ui.components.swallowHeldOk
import com.example.iptv.ui.overscan
import com.example.iptv.ui.screens.AccessGateScreen
import com.example.iptv.ui.screens.AccessLoading
import com.example.iptv.ui.screens.ActivationScreen
import com.example.iptv.ui.screens.AgeCheckScreen
import com.example.iptv.ui.screens.DevicePlaylistsScreen
import com.example.iptv.ui.screens.DownloadsScreen
import com.example.iptv.ui.screens.FavoritesScreen
import com.example.iptv.ui.screens.FollowingScreen
import com.example.iptv.ui.screens.GuideScreen
import com.example.iptv.ui.screens.HiddenContentScreen
import com.example.iptv.ui.screens.HomeContentScreen
import com.example.iptv.ui.screens.KidsModeScreen
import com.example.iptv.ui.screens.HomeScreen
import com.example.iptv.ui.screens.KidsUnlockGate
import com.example.iptv.ui.screens.LiveTvScreen
import com.example.iptv.ui.screens.LoginScreen
import com.example.iptv.ui.screens.MovieDetailScreen
import com.example.iptv.ui.screens.MoviesScreen
import com.example.iptv.ui.screens.MultiViewScreen
import com.example.iptv.ui.screens.OnboardingScreen
import com.example.iptv.ui.screens.ParentalControlScreen
import com.example.iptv.ui.screens.PlayerScreen
import com.example.iptv.ui.screens.RemindersScreen
import com.example.iptv.ui.screens.SearchResultsScreen
import com.example.iptv.ui.screens.SeriesBrowseScreen
import com.example.iptv.ui.screens.SeriesDetailScreen
import com.example.iptv.ui.screens.SettingsScreen
import com.example.iptv.ui.screens.TrialBanner
import com.example.iptv.ui.screens.UpdateRequiredScreen
import com.example.iptv.ui.screens.WhatsNewScreen
import galraren.shared.generated.resources.Res
import galraren.shared.generated.resources.app_icon_galraren
import org.jetbrains.compose.resources.painterResource

fun main() {
    // Reminders set in an earlier run are armed again before the window opens.
    rescheduleAllReminders(PersistenceStore())
    application {
        val scope = rememberCoroutineScope()
        // One AppState serves the whole application, and it is built with the application-level
        // composition scope. The main window reads it, and so does the Escape handler.
        val state = rememberAppState(scope)
        // The exit toast and its armed flag are held at application level because both the
        // window's key handler and the shell read and write them.
        val exitToast = remember { mutableStateOf<String?>(null) }
        val exitArmed = remember { mutableStateOf(false) }
        val windowState = rememberWindowState()
        val icon = painterResource(Res.drawable.app_icon_galraren)
        // Notifications go out as tray messages where the desktop has a tray.
        if (isTraySupported) {
            val trayState = rememberTrayState()
            Tray(icon, state = trayState, tooltip = state.appDisplayName)
            // Keyed on the tray state, so the notifier is assigned once per tray rather than on
            // every recomposition.
            LaunchedEffect(trayState) {
                DesktopNotifier.send = { title, message -> trayState.sendNotification(Notification(title, message)) }
            }
        }
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = state.appDisplayName,
            icon = icon,
            // Escape is Back once the screens before the shell are passed; what a screen or dialog
            // takes itself never gets here.
            onKeyEvent = { ev ->
                ev.type == KeyEventType.KeyDown && ev.key == Key.Escape && state.pastGates() &&
                    goBack(state, exitToast, exitArmed)
            },
        ) {
            // Capture protection is applied when the window appears and released when it is
            // disposed. The floating window follows the same pattern.
            LaunchedEffect(window) { DesktopCaptureShield.protect(window) }
            DisposableEffect(window) { onDispose { DesktopCaptureShield.release(window) } }
            // This effect restarts on each change of the shared fullscreen flag. When the
            // borderless path's enter returns false, the standard fullscreen placement is used
            // instead. Leaving fullscreen undoes both paths: the borderless exit runs, then the
            // placement returns to Floating.
            LaunchedEffect(DesktopWindowControl.fullscreen) {
                if (DesktopWindowControl.fullscreen) {
                    if (!WindowsBorderlessFullscreen.enter(window)) windowState.placement = WindowPlacement.Fullscreen
                } else {
                    WindowsBorderlessFullscreen.exit(window)
                    windowState.placement = WindowPlacement.Floating
                }
            }
            App(state, exitToast, exitArmed)
        }
        // The floating window is a sibling of the main window in the application scope. It exists
        // only while a request is set.
        DesktopFloating.request?.let { FloatingPlayerWindow(it) }
    }
}

/** The floating player window: the shared engine's video, kept above other windows. */
@Composable
private fun ApplicationScope.FloatingPlayerWindow(req: FloatingRequest) {
    // alwaysOnTop keeps the window above the program's own windows, and keepAboveOtherApps is used
    // together with it. Closing the window goes through closeFloatingWindow rather than exiting
    // the program.
    Window(onCloseRequest = ::closeFloatingWindow, title = req.title, alwaysOnTop = true) {
        // Both window hooks are registered together when the window is created. On dispose they
        // are released in the same order.
        DisposableEffect(window) {
            DesktopFloatingLevel.keepAboveOtherApps(window)
            DesktopCaptureShield.protect(window)
            onDispose {
                DesktopFloatingLevel.release(window)
                DesktopCaptureShield.release(window)
            }
        }
        FloatingWindowLifecycle {
            // The engine is the one App publishes. While it is null the window stays empty.
            FloatingPlayback.engine?.let { VideoPlayer(it, Modifier.fillMaxSize(), decorated = false, isLive = req.isLive) }
        }
    }
}

/** Whether the splash, update, access, activation and onboarding screens are all passed. */
internal fun AppState.pastGates(): Boolean =
    accessChecked && licenseChecked && !updateRequired && !(accessPinRequired && !accessGranted) &&
        !licenseActivationRequired && !showActivation && !showOnboarding

/**
 * Back: the current screen's own handler, then [popScreen]; where nothing is left to pop, the
 * first press shows the exit toast and a second one within its time ends the program.
 */
internal fun goBack(state: AppState, exitToast: MutableState<String?>, exitArmed: MutableState<Boolean>): Boolean {
    // The screen's own handler goes first. A null handler compares unequal to true, so popScreen
    // then runs. popScreen is skipped whenever the handler reports the press as handled.
    if (state.screenBackHandler?.invoke() == true || state.popScreen()) return true
    // This line is reached only when there is nothing left to pop. A press that comes while the
    // toast is still armed calls exitApp.
    if (exitArmed.value) exitApp()
    // Otherwise the toast text is shown in the current language and the next press is armed.
    // Either way true is returned.
    exitToast.value = translate(state.language, "shell_exit_toast")
    exitArmed.value = true
    return true
}

/** The theme and the locals every screen reads. */
@Composable
internal fun AppProviders(state: AppState, content: @Composable () -> Unit) {
    NasaTheme {
        CompositionLocalProvider(
            LocalLanguage provides state.language,
            LocalLayoutDirection provides if (state.language.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            LocalIsTv provides isTvPlatform(),
            LocalDensity provides Density(LocalDensity.current.density * state.uiScale, LocalDensity.current.fontScale),
            content = content,
        )
    }
}

/** The root: start-up checks and loops, the screens before the shell, the shell and the shared player. */
@Composable
fun App(state: AppState, exitToast: MutableState<String?>, exitArmed: MutableState<Boolean>) = AppProviders(state) {
    val screen = state.screen
    // This effect is keyed on Unit, so it runs once per entry of App. Onboarding is forced on only
    // when it has not been seen before.
    LaunchedEffect(Unit) {
        registerQrScanLauncher(state, null)
        applyAppIcon(state, null)
        // First-entry onboarding.
        if (!state.onboardingSeen) state.showOnboarding = true
    }
    // The checks and loops below are separate effects so each one restarts only on its own keys.
    // Deep-link routing, for example, runs again whenever the pending route, the repository or the
    // screen changes.
    LaunchedEffect(Unit) { accessAndLicenseCheck(state) }
    LaunchedEffect(Unit) { runClock(state) }
    LaunchedEffect(state.repository) { runFollowsChecks(state) }
    LaunchedEffect(PendingDeepLink.route, state.repository, screen) { routeDeepLink(state) }
    LaunchedEffect(screen) { lockKidsMode(state) }
    LaunchedEffect(screen, state.repository) { autoOpenLastChannel(state) }

    // Loading lasts until both the access check and the licence check have finished.
    val loaded = state.accessChecked && state.licenseChecked
    val activationShowing = state.licenseActivationRequired || state.showActivation
    val captureAllowed = captureAllowedOn(
        loaded, state.updateRequired, state.accessPinRequired && !state.accessGranted, activationShowing,
        state.showOnboarding, screen is Screen.Login, screen is Screen.DevicePlaylists,
        state.accountSyncPromptDue || state.homeStylePromptDue, screen is Screen.Player, ScreenMirroring.requested,
    )
    // The applier is remembered so the same instance sees every composition. onCompose receives
    // the current permission each time.
    val captureFlag = remember { CaptureFlagApplier() }
    captureFlag.onCompose(captureAllowed)
    // The effect is keyed on the value it started with, but applyCaptureFlag also receives this
    // holder, which always has the latest value.
    val captureAllowedNow = rememberUpdatedState(captureAllowed)
    LaunchedEffect(captureAllowed) { applyCaptureFlag(captureAllowed, captureFlag, captureAllowedNow) }
    // The floating window is allowed only behind the gates and away from Login. The effect runs
    // again each time this flips.
    val floatingAllowed = state.pastGates() && screen !is Screen.Login
    LaunchedEffect(floatingAllowed) { closeFloatingWindowIfDisallowed(floatingAllowed) }

    // One player engine shared by the player screen, the mini player and the floating window.
    val player = rememberPlayer()
    // The engine is published so the floating window draws the same player. ClearEngineOnDispose
    // supplies the dispose result.
    DisposableEffect(player) {
        FloatingPlayback.engine = player
        ClearEngineOnDispose()
    }
    LaunchedEffect(player) { syncResizeMode(player, state) }
    // The player screen's stream wins, then the mini player's, then the floating request's. For
    // example, on the player screen with a mini player set, the screen's URL is played. When none
    // of them is set, the URL is null and video is inactive.
    val activeUrl = (screen as? Screen.Player)?.streamUrl ?: state.miniPlayer?.url ?: DesktopFloating.request?.url
    // Falls back through the same chain as the URL. When nothing is live it is false, so
    // engineUrlFor treats the URL as VOD.
    val activeLive = (screen as? Screen.Player)?.isLive ?: state.miniPlayer?.isLive ?: DesktopFloating.request?.isLive ?: false
    // Recomputed only when the active URL changes. The lambda lets engineUrlFor look up an offline
    // copy of the URL.
    val engineUrl = remember(activeUrl) {
        mutableStateOf(engineUrlFor(activeUrl, isVod = !activeLive) { state.offlineCopyUrlFor(it, false) })
    }
    val savedCopyNote = remember { mutableStateOf<String?>(null) }
    // Resets to false for every new URL, so each saved copy must be checked again.
    val savedCopyChecked = remember(activeUrl) { mutableStateOf(false) }
    // Both messages are resolved here, in composition, and passed into the effects below as plain
    // strings.
    val savedCopyMissingMsg = tr("s4_dl_offline_missing")
    val savedCopyFailedMsg = tr("s_moviedetail_failure_integrity")
    LaunchedEffect(activeUrl) {
        checkSavedCopy(activeUrl, state, savedCopyMissingMsg, engineUrl, savedCopyNote, savedCopyChecked)
    }
    // A saved copy opens once checked, and is watched until the player says whether it reads.
    LaunchedEffect(engineUrl.value, savedCopyChecked.value) {
        val savedCopy = playsSavedCopyFor(activeUrl, engineUrl.value)
        // A saved copy that is not yet checked is not opened. When checkSavedCopy sets the flag,
        // the key change restarts this effect and it opens.
        if (savedCopy && !savedCopyChecked.value) return@LaunchedEffect
        // A null engine URL pauses the player instead of reopening it.
        engineUrl.value?.let { player.reopen(it) } ?: player.pause()
        if (savedCopy) awaitSavedCopyOpened(activeUrl!!, savedCopyFailedMsg, player, engineUrl, savedCopyNote)
    }
    // Restarts with each new note, so each note gets its own clearing delay.
    LaunchedEffect(savedCopyNote.value) { clearSavedCopyNoteAfterDelay(savedCopyNote) }
    val videoActive = activeUrl != null
    // Only a change between some URL and none restarts these effects, not a change from one URL to
    // another.
    LaunchedEffect(videoActive) { activateVideo(videoActive) }
    LaunchedEffect(videoActive, player) { syncPipControls(videoActive, player, null, null) }
    DisposableEffect(Unit) { PipControlsOnDispose() }

    Box(Modifier.fillMaxSize().background(NasaColors.bg0)) {
        // The first branch that applies wins. This is the same order pastGates tests, so the shell
        // shows exactly when pastGates is true.
        when {
            !loaded -> AccessLoading()
            state.updateRequired -> UpdateRequiredScreen(state)
            state.accessPinRequired && !state.accessGranted -> AccessGateScreen(state)
            activationShowing -> ActivationScreen(state)
            state.showOnboarding -> OnboardingScreen(state)
            else -> AppShell(state, player, exitToast, exitArmed)
        }
        // The saved-copy note is drawn after the screen, so it sits above every gate and the
        // shell.
        savedCopyNote.value?.let { Toast(it) }
    }
}

/** The screens behind the gates: the top bar, the current screen, the mini player and the dialogs. */
@Composable
internal fun AppShell(
    state: AppState,
    player: Player,
    exitToast: MutableState<String?>,
    exitArmed: MutableState<Boolean>,
) = Box(Modifier.fillMaxSize().background(NasaColors.bg0).swallowHeldOk()) {
    val screen = state.screen
    var confirmSignOut by remember { mutableStateOf(false) }
    // Restarts on each new toast text. It receives the armed flag as well as the toast.
    LaunchedEffect(exitToast.value) { clearExitToastAfterDelay(exitToast, exitArmed) }
    val saveable = rememberSaveableStateHolder()
    Column(Modifier.fillMaxSize()) {
        // Login, the player and the multi-view take the whole window.
        if (screen !is Screen.Login && screen !is Screen.Player && screen !is Screen.MultiView) {
            // The top bar is left out for Login, the player and the multi-view, so those screens
            // have the full height.
            TopBar(state) { confirmSignOut = true }
        }
        val contentModifier = Modifier.fillMaxSize().overscan()
        // The lock applies only in kids mode that has not been unlocked, and only on the five
        // listed screens. Every other screen renders as usual.
        val kidsLocked = state.kidsMode && !state.kidsUnlocked && (screen is Screen.Settings ||
            screen is Screen.ParentalControl || screen is Screen.HiddenContent || screen is Screen.KidsMode ||
            screen is Screen.HomeContent)
        Box(Modifier.weight(1f)) {
            // Saved UI state is keyed by the screen's class name. Each screen type keeps its state
            // across navigation, and two screens of the same class share one key. A class without
            // a simple name falls back to an empty key.
            saveable.SaveableStateProvider(screen::class.simpleName.orEmpty()) {
                if (kidsLocked) KidsUnlockGate(state, contentModifier) else when (val s = screen) {
                    is Screen.Login -> LoginScreen(state, contentModifier)
                    is Screen.Home -> HomeScreen(state, contentModifier)
                    is Screen.Settings -> SettingsScreen(state, contentModifier)
                    is Screen.Movies -> MoviesScreen(state, contentModifier)
                    is Screen.MovieDetail -> MovieDetailScreen(state, s, contentModifier)
                    is Screen.Favorites -> FavoritesScreen(state, contentModifier)
                    is Screen.WhatsNew -> WhatsNewScreen(state, contentModifier)
                    is Screen.ParentalControl -> ParentalControlScreen(state, contentModifier)
                    is Screen.AgeCheck -> AgeCheckScreen(state, contentModifier)
                    is Screen.HiddenContent -> HiddenContentScreen(state, contentModifier)
                    is Screen.KidsMode -> KidsModeScreen(state, contentModifier)
                    is Screen.HomeContent -> HomeContentScreen(state, contentModifier)
                    is Screen.DevicePlaylists -> DevicePlaylistsScreen(state, contentModifier)
                    is Screen.Downloads -> DownloadsScreen(state, contentModifier)
                    is Screen.Following -> FollowingScreen(state, contentModifier)
                    is Screen.Reminders -> RemindersScreen(state, contentModifier)
                    is Screen.SeriesBrowse -> SeriesBrowseScreen(state, contentModifier)
                    is Screen.SeriesDetail -> SeriesDetailScreen(state, s, contentModifier)
                    is Screen.SearchResults -> SearchResultsScreen(state, s, contentModifier)
                    is Screen.LiveTv -> LiveTvScreen(state, contentModifier)
                    is Screen.Guide -> GuideScreen(state, contentModifier)
                    is Screen.MultiView -> MultiViewScreen(state, contentModifier)
                    is Screen.Player -> PlayerScreen(state, s, contentModifier)
                }
            }
        }
    }
    // The mini player floats over the content, but not on the two full-window video screens, where
    // the engine is already shown.
    state.miniPlayer?.let { if (screen !is Screen.Player && screen !is Screen.MultiView) MiniPlayerOverlay(state, it, player) }
    exitToast.value?.let { Toast(it) }
    // Dismissing the dialog snoozes the prompt, while "not now" declines it. These are two
    // different state calls.
    if (state.accountSyncPromptDue) {
        AccountSyncConsentDialog(
            onAllow = state::allowAccountSync,
            onNotNow = state::declineAccountSync,
            onDismiss = state::snoozeAccountSyncPrompt,
        )
    }
    if (state.homeStylePromptDue) {
        // Dismissing the dialog still answers the prompt, passing null for both the style and the
        // start screen.
        HomeStyleDialog(
            state.homeStyle, state.startScreen,
            onDone = { style, start -> state.answerHomeStylePrompt(style, start) },
            onDismiss = { state.answerHomeStylePrompt(null, null) },
        )
    }
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = SignOutTitle,
            text = SignOutBody,
            confirmButton = {
                TextButton({ confirmSignOut = false; state.logout() }) {
                    Text(tr("shell_sign_out"), color = NasaColors.danger)
                }
            },
            dismissButton = { TextButton({ confirmSignOut = false }) { Text(tr("action_cancel")) } },
            containerColor = NasaColors.bg1,
        )
    }
}

/**
 * Modern: tabs for Home, Live TV, Movies, Series and Settings. Classic: Home is the hub, so the
 * bar only goes Home. Then the trial pill, search, notices, sign-out and the clock.
 */
@Composable
private fun TopBar(state: AppState, onSignOut: () -> Unit) {
    val screen = state.screen
    Row(
        Modifier.fillMaxWidth().overscan().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Home is always present. The Modern style adds four more tabs, and Classic shows a
        // settings icon instead.
        Tab(tr("nav_home"), screen is Screen.Home) { state.screen = Screen.Home }
        if (state.homeStyle == HomeStyle.Modern) {
            Tab(tr("nav_live_tv"), screen is Screen.LiveTv) { state.screen = Screen.LiveTv }
            Tab(tr("nav_movies"), screen is Screen.Movies) { state.screen = Screen.Movies }
            // Series is the only tab that builds a new screen instance each time it is opened.
            Tab(tr("nav_series"), screen is Screen.SeriesBrowse) { state.screen = Screen.SeriesBrowse() }
            Tab(tr("shell_settings"), screen is Screen.Settings) { state.screen = Screen.Settings }
        }
        // The weighted spacer pushes every item after it to the end of the row.
        Box(Modifier.weight(1f))
        // The trial pill appears only when the licence status is exactly "trial".
        if (state.licenseStatus == "trial") TrialBanner(state, Modifier.padding(bottom = 8.dp))
        BarIcon(Icons.Filled.Search, tr("shell_search")) {
            // A second tap while already on search does nothing. The first tap records the current
            // screen as returnTo and asks the search screen to focus its field.
            if (screen !is Screen.SearchResults) {
                state.screen = Screen.SearchResults(returnTo = screen)
                state.pendingSearchFocus = true
            }
        }
        // The badge is drawn only when there is at least one unread notice.
        BadgedBox(badge = { if (state.unreadNoticeCount > 0) Badge { Text("${state.unreadNoticeCount}") } }) {
            // Notices are opened through the Settings screen.
            BarIcon(Icons.Filled.Notifications, tr("s_settings_notifications")) { state.screen = Screen.Settings }
        }
        if (state.homeStyle == HomeStyle.Classic) {
            BarIcon(Icons.Filled.Settings, tr("shell_settings")) { state.screen = Screen.Settings }
        }
        BarIcon(Icons.AutoMirrored.Filled.Logout, tr("shell_sign_out"), onSignOut)
        Column(horizontalAlignment = Alignment.End) {
            Text(state.clock, color = NasaColors.text0, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(state.dateLabel, color = NasaColors.text2, fontSize = 11.sp)
        }
    }
}

/**
 * A 999 dp radius is larger than half the height, so the corners form a pill. When selected, the
 * tab uses the accent colours and bold text.
 */
@Composable
private fun Tab(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(999.dp))
            .background(if (selected) NasaColors.accentSoft else NasaColors.bg0)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) NasaColors.accent else NasaColors.text1,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
    )
}

/**
 * A 40 dp round hit area with a 22 dp icon. The label is used as the icon's content description.
 */
@Composable
private fun BarIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clip(RoundedCornerShape(999.dp)).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(22.dp), tint = NasaColors.text1)
    }
}

/** A short line at the bottom of the window. */
@Composable
private fun Toast(text: String) = Box(Modifier.fillMaxSize().padding(bottom = 32.dp), contentAlignment = Alignment.BottomCenter) {
    // The outer box fills the parent and aligns to the bottom, so the text floats 32 dp above the
    // bottom edge, over whatever is drawn beneath it.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(999.dp)).background(NasaColors.bg2).padding(horizontal = 18.dp, vertical = 10.dp),
        color = NasaColors.text0,
        fontSize = 13.sp,
    )
}
