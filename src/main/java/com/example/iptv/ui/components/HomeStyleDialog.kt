/*
 * Builds a dialog where the user picks a home layout style and a start screen, plus two public
 * chip rows for the same two choices. HomeStyleDialog keeps its own draft copies of both values
 * and updates them as cards and chips are tapped. It hands the drafts back only through onDone
 * when the done text is tapped; dismissing drops them. Cards and chips both show selection with a
 * thicker accent border, and each style card embeds a small wireframe sketch built from weighted
 * SketchBlock boxes. Every label comes from tr, using a string key chosen per enum entry.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.example.iptv.i18n.tr
import com.example.iptv.state.HomeStyle
import com.example.iptv.state.StartScreen
import com.example.iptv.theme.NasaColors

/**
 * Prompt for picking the home style and the start screen. Each style card
 * shows a small wireframe preview of its layout.
 */
@Composable
fun HomeStyleDialog(
    currentStyle: HomeStyle,
    currentStart: StartScreen,
    onDone: (style: HomeStyle, start: StartScreen) -> Unit,
    onDismiss: () -> Unit,
) {
    // Drafts start from the current settings. Because remember has no keys, later changes to
    // currentStyle or currentStart while the dialog is open do not reset what the user has already
    // picked.
    var style by remember { mutableStateOf(currentStyle) }
    var start by remember { mutableStateOf(currentStart) }
    // Attached below to the card of the style that was current when the dialog opened, not to the
    // draft selection, so this target stays on one card while the user taps others.
    val focusRequester = rememberScreenFocus()
    // onDismiss gets no draft values, so dismissing leaves the stored settings as they were. Taps
    // outside never reach it because of the properties set at the bottom.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                tr("s5_home_prompt_title"),
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The enclosing Column scrolls vertically, so the cards and chips stay reachable
                // when the content is taller than the dialog allows.
                Text(
                    tr("s5_home_prompt_body"),
                    color = NasaColors.text1,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )

                // Tappable style cards.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One card per HomeStyle entry, in declaration order. With the two entries,
                    // each card gets half the row width minus the 10 dp gap. A tap only replaces
                    // the draft; nothing is reported until done is tapped.
                    HomeStyle.entries.forEach { s ->
                        StyleCard(
                            style = s,
                            selected = s == style,
                            onClick = { style = s },
                            modifier = if (s == currentStyle) Modifier.focusRequester(focusRequester) else Modifier,
                        )
                    }
                }

                // Small header above the start-screen chips, drawn in a dimmer color and smaller
                // size than the body text.
                Text(
                    tr("s5_start_screen_title"),
                    fontWeight = FontWeight.Bold,
                    color = NasaColors.text2,
                    fontSize = 11.sp,
                )
                // Reuses the public chip row. Picks are written into the start draft, so the row
                // itself holds no state and works with any caller's state holder.
                StartScreenChoices(start) { start = it }
            }
        },
        confirmButton = {
            val doneShape = RoundedCornerShape(8.dp)
            Text(
                tr("s5_home_prompt_done"),
                modifier = Modifier
                    .tapScale(shape = doneShape) { onDone(style, start) }
                    .clip(doneShape)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = NasaColors.accent,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
        },
        containerColor = NasaColors.bg1,
        titleContentColor = NasaColors.text0,
        textContentColor = NasaColors.text1,
        // Taps landing outside the card don't dismiss it.
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    )
}

/** Chip row for picking the start screen. */
@Composable
fun StartScreenChoices(selected: StartScreen, onPick: (StartScreen) -> Unit) {
    // IntrinsicSize.Max sizes the row to the tallest chip's intrinsic height, and each chip's
    // fillMaxHeight then stretches to it. So if one label wraps to two lines, every chip in the
    // row grows to the same height.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when has no else branch, so a new StartScreen entry will not compile until it has a
        // label key here.
        StartScreen.entries.forEach { option ->
            ChoiceChip(
                label = tr(
                    when (option) {
                        StartScreen.Home -> "nav_home"
                        StartScreen.LiveTv -> "nav_live_tv"
                        StartScreen.LastChannel -> "s5_classic_last_channel"
                    }
                ),
                selected = option == selected,
                onClick = { onPick(option) },
            )
        }
    }
}

/** Chip row for picking the home style. */
@Composable
fun HomeStyleChoices(selected: HomeStyle, onPick: (HomeStyle) -> Unit) {
    // Same layout as StartScreenChoices. Labels come from homeStyleName, so these chips show the
    // same names as the dialog's style cards.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HomeStyle.entries.forEach { option ->
            ChoiceChip(
                label = homeStyleName(option),
                selected = option == selected,
                onClick = { onPick(option) },
            )
        }
    }
}

/**
 * The when is exhaustive with no else, so every HomeStyle entry needs a name key here.
 */
@Composable
private fun homeStyleName(style: HomeStyle): String = tr(
    when (style) {
        HomeStyle.Modern -> "s5_home_style_modern"
        HomeStyle.Classic -> "s5_home_style_classic"
    }
)

/**
 * Needs RowScope for weight(1f), which gives every chip an equal share of the row width after the
 * 8 dp gaps. tapScale, clip and border all get the same shape, so the press area and outline
 * match. Padding comes last, so it only insets the label.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.ChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // One shape instance, shared by tapScale, clip and border.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .tapScale(shape = shape, onClick = onClick)
            .clip(shape)
            .background(if (selected) NasaColors.accentSoft else NasaColors.bg2)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) NasaColors.accent else NasaColors.line,
                shape,
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) NasaColors.accent else NasaColors.text1,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            // Long localized labels may wrap onto two lines before ellipsizing.
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The caller's modifier goes first, so the focus requester sits on the outermost layer of the
 * card. tapScale gets 0.97f here, while chips use its default.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.StyleCard(
    style: HomeStyle,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .weight(1f)
            .tapScale(0.97f, shape = shape, onClick = onClick)
            .clip(shape)
            .background(NasaColors.bg2)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) NasaColors.accent else NasaColors.line,
                shape,
            )
            .padding(10.dp),
    ) {
        // Wireframe preview of the home layout.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(8.dp))
                .background(NasaColors.bg0)
                .padding(6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The preview box takes its height from its width at 1.6:1. For example, a 160 dp wide
            // box is 100 dp tall, which leaves 148 × 88 dp for the sketch inside the 6 dp padding.
            when (style) {
                HomeStyle.Modern -> ModernSketch()
                HomeStyle.Classic -> ClassicSketch()
            }
        }
        Spacer(Modifier.height(8.dp))
        // The text column takes the width left over through weight, so the check icon, drawn only
        // when selected, narrows the text rather than being pushed out of the card.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    homeStyleName(style),
                    color = NasaColors.text0,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Any style other than Modern gets the classic description key, unlike
                // homeStyleName, whose when names each entry.
                Text(
                    // Short description of the style.
                    tr(
                        if (style == HomeStyle.Modern) "s5_home_prompt_modern_desc"
                        else "s5_home_prompt_classic_desc",
                    ),
                    color = NasaColors.text2,
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The icon is decorative (contentDescription is null); the border already marks the
            // selection.
            if (selected) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = NasaColors.accent,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

/** Hero block over a channel grid. */
@Composable
private fun ModernSketch() {
    // The stacked height is 22 dp for the hero, plus two 14 dp rows, plus two 4 dp gaps, for 58 dp
    // in total.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Hero tile.
        Box(
            Modifier
                .fillMaxWidth()
                .height(22.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(NasaColors.accent.copy(alpha = 0.45f)),
        )
        // Channel tile grid (2 rows × 5).
        repeat(2) {
            // Each row fixes a 14 dp height, which the blocks fill through fillMaxHeight. The five
            // weighted blocks split the row width left after four 3 dp gaps.
            Row(
                Modifier.fillMaxWidth().height(14.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                repeat(5) {
                    SketchBlock(NasaColors.text3.copy(alpha = 0.5f))
                }
            }
        }
    }
}

/** Category cards over a dense channel list. */
@Composable
private fun ClassicSketch() {
    // The stacked height is 26 + 9 + 7 dp, plus two 4 dp gaps, for 50 dp in total, so this sketch
    // sits shorter than the Modern one in the same preview box.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Category card row.
        Row(
            Modifier.fillMaxWidth().height(26.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Three blocks in different tints share the row width equally, standing in for the
            // category cards.
            SketchBlock(NasaColors.accent.copy(alpha = 0.55f))
            SketchBlock(NasaColors.gold.copy(alpha = 0.55f))
            SketchBlock(NasaColors.info.copy(alpha = 0.55f))
        }
        // Row of small tiles.
        Row(
            Modifier.fillMaxWidth().height(9.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            repeat(5) {
                SketchBlock(NasaColors.text3.copy(alpha = 0.5f))
            }
        }
        // Dense list row.
        Box(
            Modifier
                .fillMaxWidth()
                .height(7.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(NasaColors.text3.copy(alpha = 0.3f)),
        )
    }
}

/**
 * Has no height of its own. It fills the height its parent Row sets and takes an equal width
 * share, which is why every Row that holds these blocks sets a fixed height.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.SketchBlock(color: Color) {
    Box(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(3.dp))
            .background(color),
    )
}
