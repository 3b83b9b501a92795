package com.example.iptv.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Docks the popup at the BOTTOM of the window, centred horizontally: the popup's bottom
 * edge sits at `windowSize.height`.
 */
internal object DockedToWindowBottom : PopupPositionProvider {
    /**
     * Ignores anchorBounds and layoutDirection; the position depends only on window and popup
     * sizes.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Horizontally centred; vertically docked to the bottom edge.
        val x = (windowSize.width - popupContentSize.width) / 2
        // A popup taller than the window gives a negative y, so its top lies above the window.
        val y = windowSize.height - popupContentSize.height
        return IntOffset(x = x, y = y)
    }
}
