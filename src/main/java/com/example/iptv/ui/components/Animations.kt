/*
 * Two Compose modifier extensions for motion, both remembering their state and so only callable
 * from composition. entrance drives one Animatable from 0 to 1 with a bouncy spring after a
 * staggered delay, and turns that single progress value into alpha, upward rise and scale inside a
 * graphics layer. shimmer runs an endless linear 0..1 transition and paints a diagonal gradient
 * band that moves across the element behind its content.
 */
package com.example.iptv.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.iptv.theme.NasaColors

import kotlinx.coroutines.delay

/**
 * Entrance spring: damping ratio 0.66 (with bounce), stiffness 400.
 */
private val entranceSpec = spring<Float>(dampingRatio = 0.66f, stiffness = 400f)

/**
 * Entrance animation: delay staggered by index (capped at maxStaggerMs), then rise + fade in + spring scale.
 * The spring goes past 1, so translation and scale bounce back with it; alpha is clamped to 0..1.
 */
@Composable
fun Modifier.entrance(
    index: Int = 0,
    staggerMs: Int = 45,
    maxStaggerMs: Int = 340,
    riseDp: Dp = 22.dp,
    startScale: Float = 0.88f,
): Modifier {
    // Remembered so that recomposition keeps the current progress instead of resetting it to 0.
    val p = remember { Animatable(0f) }
    val risePx = with(LocalDensity.current) { riseDp.toPx() }
    // Keyed on Unit, so it runs once while the modifier stays in composition; later changes to
    // index or the other arguments do not restart it.
    LaunchedEffect(Unit) {
        // Example: index 3 waits 3 × 45 = 135 ms, while index 10 would wait 450 ms and is capped
        // to 340.
        val delayMs = (index * staggerMs).coerceAtMost(maxStaggerMs)
        delay(delayMs.toLong())
        p.animateTo(1f, entranceSpec)
    }
    // p.value is read inside the layer block, so each frame updates only the layer and does not
    // recompose.
    return graphicsLayer {
        val v = p.value
        alpha = v.coerceIn(0f, 1f)
        translationY = (1f - v) * risePx
        // Runs from startScale to 1; with 0.88, an overshoot of v = 1.05 gives 0.88 + 0.12 × 1.05
        // = 1.006.
        val s = startScale + (1f - startScale) * v
        scaleX = s
        scaleY = s
    }
}

/**
 * Skeleton shimmer:
 * a horizontal highlight sweeps endlessly from left to right across the background colour.
 */
@Composable
fun Modifier.shimmer(baseColor: Color = NasaColors.bg2, durationMs: Int = 1150): Modifier {
    val transition = rememberInfiniteTransition(label = "shimmer")
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMs, easing = LinearEasing)),
        label = "shimmerSweep",
    )
    val highlight = lerp(baseColor, Color.White, 0.16f)
    return drawBehind {
        // The band is 1.4 times the element's width; x moves from -sweep to width + sweep, so the
        // band starts fully off the left edge and ends fully off the right. For width 100, x runs
        // from -140 to 240.
        val sweep = size.width * 1.4f
        val x = -sweep + (size.width + 2f * sweep) * t
        drawRect(
            Brush.linearGradient(
                colors = listOf(baseColor, highlight, baseColor),
                start = Offset(x, 0f),
                end = Offset(x + sweep, size.height),
            )
        )
    }
}
