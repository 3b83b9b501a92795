package com.example.iptv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors
import org.jetbrains.compose.resources.painterResource
import galraren.shared.generated.resources.Res
import galraren.shared.generated.resources.app_icon_galraren
import galraren.shared.generated.resources.app_icon_galraren_pro

const val GALRAREN_APP_NAME = "Galraren"
const val GALRAREN_PRO_APP_NAME = "Galraren Pro"

/**
 * The shared "this activation covers both apps" panel — app labels are explicit,
 * shown as a pair horizontally, icons sit above their labels,
 * and oversized font scales can never stack the pair.
 *
 * [iconSize] is the same dp value for both icons, so Galraren and Galraren Pro
 * are guaranteed the same size. The icons are hard-clipped to a rounded shape;
 * on the light theme the Galraren icon carries a thin outline, on the dark theme
 * the Galraren Pro icon does. [large] selects the bigger panel dimensions.
 *
 * No card of its own — the caller supplies the surrounding container.
 */
@Composable
fun BothAppsPanel(
    iconSize: Dp,
    large: Boolean,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Keep the icon pair LTR even for RTL locales so the icons always follow
        // their Galraren / Galraren Pro name order.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            val light = NasaColors.isLight
            // The gap widens with large so spacing scales with the bigger panel.
            EqualPair(gap = if (large) 28.dp else 22.dp) {
                AppIconWithName(
                    icon = painterResource(Res.drawable.app_icon_galraren),
                    name = GALRAREN_APP_NAME,
                    iconSize = iconSize,
                    outline = if (light) NasaColors.line else null,
                    large = large
                )
                AppIconWithName(
                    icon = painterResource(Res.drawable.app_icon_galraren_pro),
                    name = GALRAREN_PRO_APP_NAME,
                    iconSize = iconSize,
                    outline = if (light) null else DarkThemeOutline,
                    large = large
                )
            }
        }
        Spacer(Modifier.height(if (large) 14.dp else 12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Key,
                contentDescription = null,
                modifier = Modifier.size(if (large) 18.dp else 16.dp),
                tint = NasaColors.accent
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = tr("s_activation_both_apps"),
                color = NasaColors.text1,
                fontSize = if (large) 15.sp else 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = if (large) 20.sp else 18.sp
            )
        }
    }
}

// Places the children side by side in equal-width cells separated by [gap];
// each cell is as wide as the widest child, shrunk to fit the available width.
@Composable
private fun EqualPair(
    gap: Dp,
    content: @Composable () -> Unit
) {
    val layoutGap = gap
    // Rebuilt only when the gap changes; gapPx is resolved inside measure so density changes still
    // apply.
    val measurePolicy = remember(layoutGap) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                val gapPx = layoutGap.roundToPx()
                // Cell width comes from the widest child's intrinsic width, so both cells match
                // and the two icons stay centred at the same spacing regardless of label length.
                val natural = measurables.maxOf { it.maxIntrinsicWidth(constraints.maxHeight) }
                val cell = if (constraints.hasBoundedWidth) {
                    // Each cell gets half of what remains after the gap, never below zero; with
                    // 300px max and a 22px gap a cell is at most 139px, even if a label wants
                    // more.
                    minOf(natural, ((constraints.maxWidth - gapPx) / 2).coerceAtLeast(0))
                } else {
                    natural
                }
                // Every child is measured at exactly the cell width, so a longer label wraps or
                // ellipsizes inside its cell rather than widening it.
                val placeables = measurables.map { it.measure(Constraints(minWidth = cell, maxWidth = cell)) }
                val height = placeables.maxOf { it.height }
                // Total width is n cells plus n-1 gaps; for two 100px cells and a 22px gap that is
                // 222px. Height is the tallest child so both columns share one baseline row.
                return layout(cell * placeables.size + gapPx * (placeables.size - 1), height) {
                    placeables.forEachIndexed { index, placeable ->
                        placeable.place(index * (cell + gapPx), 0)
                    }
                }
            }
        }
    }
    Layout(content = content, measurePolicy = measurePolicy)
}

@Composable
private fun AppIconWithName(
    icon: Painter,
    name: String,
    iconSize: Dp,
    outline: androidx.compose.ui.graphics.Color?,
    large: Boolean
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        val iconModifier = Modifier
            .size(iconSize)
            .clip(AppIconShape)
            .then(
                if (outline != null) Modifier.border(1.dp, outline, AppIconShape)
                else Modifier
            )
        Image(
            painter = icon,
            contentDescription = null,
            modifier = iconModifier
        )
        Spacer(Modifier.height(6.dp))
        val density = LocalDensity.current
        // Pins the label to at most 1.3x the base size: 13 at scale 2.0 yields 16.9dp, converted
        // back through fontScale, so large system fonts grow the text only up to that cap instead
        // of stacking or overflowing the pair.
        val fontSize = with(density) {
            ((if (large) 13f else 12f) * density.fontScale.coerceAtMost(1.3f)).dp.toSp()
        }
        Text(
            text = name,
            color = NasaColors.text2,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = if (large) 17.sp else 16.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Corners are 24 percent of the icon size, so the rounding scales with iconSize.
 */
private val AppIconShape = RoundedCornerShape(24)
/**
 * Low-alpha white gives a faint edge against dark backgrounds.
 */
private val DarkThemeOutline = Color.White.copy(alpha = .18f)
