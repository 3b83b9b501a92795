package com.example.iptv.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/**
 * Tints any foreground by the accent while the clickable holding this
 * indication is focused or pressed.
 */
object FocusIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FocusIndicationNode(interactionSource)

    /**
     * A single stateless instance, so identity equality lets Compose reuse the node instead of
     * recreating it on recomposition.
     */
    override fun equals(other: Any?) = other === this
    override fun hashCode(): Int = FocusIndication::class.hashCode()
}
