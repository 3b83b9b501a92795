package com.example.iptv.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.example.iptv.ui.LocalIsTv
import kotlinx.coroutines.delay

// How long to wait before softly hinting that there's more to scroll to.
private const val SCROLL_HINT_DELAY_MS = 5_000L

/**
 * Tracks whether to currently show a [ScrollHint] for a scrollable region: starts
 * false, becomes true only once [SCROLL_HINT_DELAY_MS] have elapsed and the user
 * hasn't scrolled yet — and can never become true again once the user has scrolled
 * at least once.
 *
 * [heroLeads] gates whether there's anything for a hint to hint *toward* in the
 * first place: the natural at-top layout must lead with a hero, with supporting
 * rows below it.
 *
 * [scrolled] is expected to be a stable reference (e.g. a memoized remember) —
 * it's called from a snapshot-watching [androidx.compose.runtime.derivedStateOf],
 * which is recreated whenever a different lambda instance is passed.
 */
@Composable
fun rememberScrollHintVisible(heroLeads: Boolean, scrolled: () -> Boolean): Boolean {
    val waited = remember { mutableStateOf(false) }
    val everScrolled = remember { mutableStateOf(false) }
    // Keyed on Unit, the timer runs once per composition entry and is not restarted by
    // recomposition.
    LaunchedEffect(Unit) {
        delay(SCROLL_HINT_DELAY_MS)
        waited.value = true
    }
    // Keyed on the lambda, so a new instance per recomposition rebuilds the derived state each
    // time.
    val hasScrolled by remember(scrolled) { derivedStateOf(scrolled) }
    // Latches the first scroll, so scrolling back to the top never brings the hint back.
    if (hasScrolled && !everScrolled.value) everScrolled.value = true

    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current.density
    // containerSize is in pixels; dividing by density gives dp, e.g. 1080 px at density 2.0 is 540
    // dp.
    val viewportHeight = (windowInfo.containerSize.height / density).dp
    val viewportWidth = (windowInfo.containerSize.width / density).dp
    // Only on a TV or a window wider than it is tall is the hero treated as
    // filling the first screen, leaving the rows below it to be scrolled to.
    val heroFillsViewport = heroLeads && (LocalIsTv.current || viewportWidth > viewportHeight)
    // All three must hold; the delay alone never shows the hint in a portrait phone window.
    return waited.value && !everScrolled.value && heroFillsViewport
}

/**
 * A "there's more below" nudge for scrollable regions — see
 * [rememberScrollHintVisible] for *when* this should appear. It fades in and
 * out with [visible]; [modifier] lets each caller position it.
 */
@Composable
fun ScrollHint(visible: Boolean, modifier: Modifier = Modifier) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The description lets accessibility services announce the hint.
        Icon(
            Icons.Default.KeyboardArrowDown,
            contentDescription = "More below",
            modifier = Modifier.size(28.dp)
        )
    }
}
