/*
 * Computes where a tooltip popup goes in the window: next to its anchor on the chosen side and
 * centred on the other axis. Compose calls calculatePosition with the anchor bounds and the
 * measured popup size. The raw offset is then clamped so the popup stays inside the window.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class TooltipPositionProvider(private val side: TooltipSide) : PopupPositionProvider {

    /**
     * The clamp's upper bound is floored at 0, so a popup larger than the window pins to the
     * top-left corner instead of giving coerceIn an empty range.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val raw = when (side) {
            TooltipSide.START -> IntOffset(
                x = if (layoutDirection == LayoutDirection.Rtl) anchorBounds.right else anchorBounds.left - popupContentSize.width,
                y = anchorBounds.center.y - popupContentSize.height / 2,
            )
            TooltipSide.END -> IntOffset(
                x = if (layoutDirection == LayoutDirection.Rtl) anchorBounds.left - popupContentSize.width else anchorBounds.right,
                y = anchorBounds.center.y - popupContentSize.height / 2,
            )
            // E.g. anchor x 100–200, top 300, popup 80×40: x = 150 − 40 = 110, y = 300 − 40 = 260.
            TooltipSide.TOP -> IntOffset(
                x = anchorBounds.center.x - popupContentSize.width / 2,
                y = anchorBounds.top - popupContentSize.height,
            )
        }
        // Clamp within the visible window.
        return IntOffset(
            x = raw.x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y = raw.y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}
