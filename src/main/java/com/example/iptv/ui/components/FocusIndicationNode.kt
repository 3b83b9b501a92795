/*
 * Draws an accent-coloured translucent rectangle over a component's content while it is focused or
 * pressed. Once attached, it collects the interaction source's stream, counts active focus and
 * press interactions, and asks for a redraw only when the tint strength derived from those counts
 * changes.
 */
package com.example.iptv.ui.components

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import com.example.iptv.theme.NasaColors
import com.example.iptv.ui.LocalIsTv
import kotlinx.coroutines.launch

/**
 * Counts focus/press from the source's interaction stream and draws the
 * matching accent tint over the content.
 */
internal class FocusIndicationNode(
    private val interactionSource: InteractionSource,
) : Modifier.Node(), DrawModifierNode, CompositionLocalConsumerModifierNode {
    /**
     * Counts rather than flags, so overlapping interactions keep the tint until each one has
     * ended.
     */
    private var focusCount = 0
    private var pressCount = 0

    override fun onAttach() {
        // The collection runs in the node's own coroutine scope, so it stops when the node
        // detaches.
        coroutineScope.launch {
            interactionSource.interactions.collect { interaction ->
                val before = strength()
                when (interaction) {
                    is FocusInteraction.Focus -> focusCount++
                    is FocusInteraction.Unfocus -> focusCount--
                    is PressInteraction.Press -> pressCount++
                    is PressInteraction.Release,
                    is PressInteraction.Cancel,
                    -> pressCount--
                }
                // Only invalidate when the tint actually changes.
                if (strength() != before) invalidateDraw()
            }
        }
    }

    /**
     * Press outranks focus: any active press gives 0.30, focused or not, while focus alone on TV
     * gives 0.26.
     */
    private fun strength(): Float = when {
        pressCount > 0 -> 0.30f
        focusCount <= 0 -> 0f
        // TV gets a stronger focus tint.
        currentValueOf(LocalIsTv) -> 0.26f
        else -> 0.14f
    }

    override fun ContentDrawScope.draw() {
        // Content is drawn first so the tint lies over it.
        drawContent()
        val alpha = strength()
        if (alpha > 0f) {
            drawRect(color = NasaColors.accent.copy(alpha = alpha))
        }
    }
}
