/*
 * Draws a paw-with-Play-triangle mark on a Compose Canvas, in a 0..1 unit box scaled to the
 * canvas's shorter side, and wraps it in static, badge, empty-state and loader composables.
 * drawGalrarenPaw is the single renderer. GalrarenLogo calls it with full-size toes, and
 * GalrarenBadge places that logo inside a clipped gradient box. EmptyStateCat bobs and tilts the
 * badge through graphicsLayer. CatPawPlayLoading derives toe sizes, triangle alpha and ring angle
 * from one looping clock, and AppLoading feeds it the NasaColors theme.
 */
package com.example.iptv.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.iptv.theme.NasaColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * One toe circle, with its center and radius in the same unit box that padPath uses.
 */
private data class Bean(val cx: Float, val cy: Float, val r: Float)

// Open-paw geometry in a 0..1 coordinate box.
private val BEANS = listOf(
    Bean(0.200f, 0.395f, 0.115f),
    Bean(0.385f, 0.220f, 0.128f),
    Bean(0.615f, 0.220f, 0.128f),
    Bean(0.800f, 0.395f, 0.115f),
)

/**
 * The pad is four cubic curves that run from the top center (0.5, 0.5) to the right side (0.82,
 * 0.71), the bottom (0.5, 0.95), the left side (0.18, 0.71) and back. px and py map each unit
 * coordinate to pixels, so the shape follows the caller's scale and centering.
 */
private fun padPath(px: (Float) -> Float, py: (Float) -> Float): Path = Path().apply {
    moveTo(px(0.50f), py(0.50f))
    cubicTo(px(0.67f), py(0.50f), px(0.82f), py(0.585f), px(0.82f), py(0.710f))
    cubicTo(px(0.82f), py(0.850f), px(0.68f), py(0.950f), px(0.50f), py(0.950f))
    cubicTo(px(0.32f), py(0.950f), px(0.18f), py(0.850f), px(0.18f), py(0.710f))
    cubicTo(px(0.18f), py(0.585f), px(0.33f), py(0.500f), px(0.50f), py(0.500f))
    close()
}

/**
 * The triangle's left edge is vertical at x 0.45 and spans y 0.62 to 0.835. The tip's y of 0.7275
 * is the midpoint of that span, so the triangle points straight right.
 */
private fun playPath(px: (Float) -> Float, py: (Float) -> Float): Path = Path().apply {
    moveTo(px(0.450f), py(0.620f))
    lineTo(px(0.450f), py(0.835f))
    lineTo(px(0.650f), py(0.7275f))
    close()
}

/**
 * scale is the share of the shorter canvas side that the unit box spans. beanScales multiplies
 * each toe radius by index, and a missing entry counts as 1. triangleAlpha fades only the Play
 * cutout.
 */
fun DrawScope.drawGalrarenPaw(
    scale: Float,
    beanScales: List<Float>,
    padBrush: Brush,
    cutoutColor: Color,
    triangleAlpha: Float = 1f,
) {
    val w = size.width
    val h = size.height
    val dim = kotlin.math.min(w, h)
    val cx = w / 2f
    val cy = h / 2f
    // A unit value of 0.5 lands on the canvas center. On a 100×200 canvas with scale 0.96, dim is
    // 100, so px(0.2) = 50 + (−0.3)·96 = 21.2. Using the shorter side keeps the paw square and
    // inside both edges.
    fun px(v: Float) = cx + (v - 0.5f) * scale * dim
    fun py(v: Float) = cy + (v - 0.5f) * scale * dim
    fun pr(v: Float) = v * scale * dim

    // Toes — draw first so the pad paints over them and hides their round bases.
    BEANS.forEachIndexed { i, b ->
        val s = beanScales.getOrNull(i) ?: 1f
        // Only the radius is scaled and the center stays put, so a toe swells or shrinks in place.
        // Subtracting r turns the center into the oval's top-left corner.
        val r = pr(b.r * s)
        val x0 = px(b.cx) - r
        val y0 = py(b.cy) - r
        drawOval(brush = padBrush, topLeft = Offset(x0, y0), size = Size(r * 2f, r * 2f))
    }
    // Pad main body.
    drawPath(padPath(::px, ::py), brush = padBrush)
    // Play triangle on the pad center.
    drawPath(playPath(::px, ::py), color = cutoutColor, alpha = triangleAlpha)
}

/** Static paw + Play brand mark. [padBrush] fills the paw; [cutoutColor] is the Play triangle. */
@Composable
fun GalrarenLogo(
    modifier: Modifier = Modifier,
    padBrush: Brush = Brush.linearGradient(listOf(Color(0xFFC6FF3D), Color(0xFFA8E022))),
    cutoutColor: Color = Color(0xFF07080A),
) {
    // A scale of 0.96 leaves a thin margin around the paw, and four 1f entries draw every toe at
    // full size.
    Canvas(modifier) { drawGalrarenPaw(0.96f, List(4) { 1f }, padBrush, cutoutColor) }
}

/** Rounded gradient "badge" with the paw + Play mark centered inside. */
@Composable
fun GalrarenBadge(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
    pawFraction: Float = 0.60f,
) {
    // Clipping comes before the background so the gradient is confined to the rounded shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                Brush.linearGradient(listOf(NasaColors.accent, NasaColors.accentShade))
            ),
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxSize(0.60) makes the logo's canvas 60% of the badge on each side. The colors are
        // inverted here, with the paw in bg0 and the triangle in accent, so the cutout matches the
        // badge face.
        GalrarenLogo(
            modifier = Modifier.fillMaxSize(pawFraction),
            padBrush = SolidColor(NasaColors.bg0),
            cutoutColor = NasaColors.accent,
        )
    }
}

/** Empty-state block: a bobbing, tilting paw badge above a centered message. */
@Composable
fun EmptyStateCat(message: String, modifier: Modifier = Modifier) {
    // Both initialValue and targetValue are 0, so only the keyframes set the motion. The offset
    // starts and ends at 0, which lets the repeat loop without a jump. A big hop to −16 px
    // (upward) is followed by a smaller one to −7 px.
    val transition = rememberInfiniteTransition(label = "emptyCat")
    val ty by transition.animateFloat(
        initialValue = 0f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            keyframes {
                durationMillis = 1900
                0f at 0; -16f at 475; 0f at 950; -7f at 1330; 0f at 1900
            },
        ),
        label = "catY",
    )
    // The tilt is −4° at both 0 and 1900 ms, so the loop is seamless. It swings through ±4° and
    // then ±2° at the same key times as ty.
    val rot by transition.animateFloat(
        initialValue = 0f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            keyframes {
                durationMillis = 1900
                -4f at 0; 4f at 475; -2f at 950; 2f at 1330; -4f at 1900
            },
        ),
        label = "catRot",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // graphicsLayer moves and rotates the badge only when drawing. Layout is unchanged, so the
        // message below stays still. ty is applied in pixels, not dp.
        GalrarenBadge(
            modifier = Modifier
                .size(92.dp)
                .graphicsLayer { translationY = ty; rotationZ = rot },
            cornerRadius = 24.dp,
        )
        Text(
            text = message,
            color = NasaColors.text2,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One beat per toe, which gives a 1600 ms cycle for four toes.
 */
private const val BEAT_MS = 400
private const val CYCLE_MS = BEAT_MS * 4

/**
 * Animated paw + Play loader: the toes pop in turn, the Play triangle pulses and a gradient arc
 * sweeps once around a track ring every cycle. [ringTrack] is the ring behind the arc.
 */
@Composable
fun CatPawPlayLoading(
    modifier: Modifier = Modifier,
    accent: Color,
    accentShade: Color,
    cutoutColor: Color,
    ringTrack: Color,
) {
    // t climbs linearly from 0 to 4 and restarts. Every derived value below is recomputed from it
    // on each frame's read.
    val transition = rememberInfiniteTransition(label = "catLoading")
    // 0 → 4 beats over CYCLE_MS; each integer step lifts one paw toe.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(tween(CYCLE_MS, easing = LinearEasing)),
        label = "pawClock",
    )
    val padBrush = Brush.linearGradient(listOf(accent, accentShade))
    // Toe pop: triangular bump centered on each beat, smoothstep eased.
    val beanScales = List(4) { i ->
        val raw = abs(t - i)
        // This is the distance on a loop of length 4. For toe 0 at t = 3.8, raw is 3.8 and d is
        // 0.2, so the toe starts growing before the clock wraps instead of snapping.
        val d = min(raw, 4f - raw) // wrap-around phase distance
        val bump = if (d < 1f) 1f - d else 0f
        // Smoothstep eases the linear bump. For toe 1 at t = 1.5, d and bump are both 0.5, ease is
        // 0.5·0.5·2 = 0.5, and the scale is 0.87. Scales range from 0.70 at rest to 1.04 on the
        // beat.
        val ease = bump * bump * (3f - 2f * bump)
        0.70f + 0.34f * ease
    }
    // Play triangle alpha pulse, one sine period per cycle.
    val triAlpha = 0.62f + 0.38f * (0.5f + 0.5f * sin((t / 4f) * 2f * PI.toFloat()))
    // The arc makes one full turn per cycle, starting from 0°, Compose's three-o'clock position.
    val ringStart = (t / 4f) * 360f
    Canvas(modifier) {
        val dim = min(size.width, size.height)
        val stroke = dim * 0.045f
        // The ring sits in a centered square of side dim. Half the stroke keeps the line inside
        // that square, and 2% adds a gap. At dim 56, the stroke is 2.52 and the inset is 1.26 +
        // 1.12 = 2.38.
        val inset = stroke / 2f + dim * 0.02f
        val x = (size.width - dim) / 2f + inset
        val y = (size.height - dim) / 2f + inset
        // Faint track ring.
        drawArc(
            color = ringTrack,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(x, y),
            size = Size(dim - inset * 2f, dim - inset * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Rotating gradient arc.
        drawArc(
            brush = Brush.sweepGradient(listOf(accentShade, accent)),
            startAngle = ringStart,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(x, y),
            size = Size(dim - inset * 2f, dim - inset * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The paw itself.
        drawGalrarenPaw(0.62f, beanScales, padBrush, cutoutColor, triAlpha)
    }
}

/** Brand loader in the theme colors, sized to [size]. */
@Composable
fun AppLoading(modifier: Modifier = Modifier, size: Dp = 56.dp) {
    // The triangle uses bg0 so it reads as a cutout against the accent paw.
    CatPawPlayLoading(
        modifier = modifier.size(size),
        accent = NasaColors.accent,
        accentShade = NasaColors.accentShade,
        cutoutColor = NasaColors.bg0,
        ringTrack = NasaColors.accentSoft,
    )
}
