package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.exitApp
import com.example.iptv.ui.LocalIsTv
import com.example.iptv.ui.PlatformBackHandler
import kotlinx.coroutines.delay

/**
 * Focuses [FocusRequester] once on first entry and on every [key] change. Used at a screen's root
 * so the D-pad has a focused node to drive spatial navigation from.
 */
@Composable
fun rememberScreenFocus(key: Any? = Unit): FocusRequester {
    val requester = remember { FocusRequester() }
    // runCatching absorbs the exception requestFocus throws when the requester is not yet attached
    // to a focusable node, so the first composition cannot crash.
    LaunchedEffect(key) { runCatching { requester.requestFocus() } }
    return requester
}

/**
 * Requests focus once this requester is attached to a focus target, waiting up to a few frames
 * for the node to enter the layout. True when focus was taken.
 */
suspend fun FocusRequester.requestWhenAttached(): Boolean {
    repeat(10) {
        withFrameNanos { }
        if (runCatching { requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return true
    }
    return false
}

/**
 * The remote's Menu button. Off TV this returns the modifier unchanged. On TV it intercepts the
 * KeyUp and routes it to [onMenu], **consuming** the event. Pair with [TvMenuHint] to advertise
 * what MENU does. No-op when [onMenu] is null.
 */
@Composable
fun Modifier.tvMenuKey(onMenu: (() -> Unit)?): Modifier {
    // Returning early skips rememberUpdatedState, so toggling TV mode or nulling onMenu changes
    // the composable's remembered slots.
    if (!LocalIsTv.current || onMenu == null) return this
    // Reading through updated state lets the key handler call the newest onMenu without rebuilding
    // the onKeyEvent modifier on each recomposition.
    val latest = rememberUpdatedState(onMenu)
    return onKeyEvent { event ->
        if (event.type == KeyEventType.KeyUp && event.key == Key.Menu) {
            latest.value()
            true
        } else {
            // Every other key passes through unconsumed so D-pad navigation and other handlers
            // still see it.
            false
        }
    }
}

/** A tiny accent "⋮" marker, rendered only on TV while focused, that signals the card honours the remote's MENU key. */
@Composable
fun TvMenuHint(focused: Boolean, modifier: Modifier = Modifier) {
    if (LocalIsTv.current && focused) {
        Box(
            modifier
                .clip(CircleShape)
                .background(com.example.iptv.theme.NasaColors.accent)
                .padding(2.dp),
        ) {
            Icon(Icons.Filled.MoreVert, null, modifier = Modifier.size(13.dp), tint = com.example.iptv.theme.NasaColors.bg0)
        }
    }
}

/**
 * Back-to-close affordance. While [enabled], the first Back press arms a "press back again"
 * prompt (returned true) instead of doing anything; a second Back within two seconds closes the
 * app via [exitApp].
 */
@Composable
fun rememberBackToClose(enabled: Boolean = true): Boolean {
    var armed by remember { mutableStateOf(false) }
    // Auto-disarm so a stray single Back never lingers into a later, unrelated press.
    LaunchedEffect(armed) {
        if (armed) {
            delay(2_000)
            armed = false
        }
    }
    PlatformBackHandler(enabled = enabled) {
        // Only the second press inside the armed window exits; the first just arms, which restarts
        // the two-second disarm effect keyed on armed.
        if (armed) exitApp() else armed = true
    }
    // The prompt shows only while both are true, so turning enabled off mid-window hides it at
    // once even though armed stays set until the timer clears it.
    return armed && enabled
}

/** Small toast-style prompt shown by [rememberBackToClose] after the first Back press. */
@Composable
fun BackToCloseHint(modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(com.example.iptv.theme.NasaColors.bg2)
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text("Press back again to close", color = com.example.iptv.theme.NasaColors.text0, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
