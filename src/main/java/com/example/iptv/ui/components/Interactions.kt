package com.example.iptv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.example.iptv.theme.NasaColors

/**
 * Shared TV interaction treatment: a tile/button grows slightly and gains an
 * accent focus ring when focused, and shrinks a touch when pressed — responsive
 * feedback instead of a flat colour flip. This modifier also applies the click
 * handling, so callers pass [onClick] here rather than wrapping the modifier
 * chain in a separate `clickable`.
 */
@Composable
fun Modifier.tapScale(
    pressedScale: Float = 0.94f,
    enabled: Boolean = true,
    /** Optional long-press action. Applied only when enabled. */
    onLongClick: (() -> Unit)? = null,
    /** Shape the focus ring should follow. Defaults to a rounded button corner. */
    shape: Shape = RoundedCornerShape(10.dp),
    onClick: () -> Unit,
): Modifier {
    // Remembered so the pressed and focused states survive recomposition; the same source is
    // passed to combinedClickable below, which is what feeds it.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val focused by source.collectIsFocusedAsState()
    // Pressed wins over focused, so a focused key still shrinks while pressed; a disabled element
    // never scales.
    val target = when {
        !enabled -> 1f
        pressed -> pressedScale
        focused -> 1.06f
        else -> 1f
    }
    // Animating toward the target eases between 1, the pressed scale and 1.06 instead of jumping.
    val scale by animateFloatAsState(target, label = "tap-scale")
    // Scale comes first so the focus ring is drawn inside the scaled layer and grows with the
    // tile.
    return this
        .scale(scale)
        .then(
            if (focused && enabled)
                Modifier.border(2.dp, NasaColors.accent, shape)
            else Modifier
        )
        .combinedClickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onLongClick = onLongClick,
            onClick = onClick,
        )
}
