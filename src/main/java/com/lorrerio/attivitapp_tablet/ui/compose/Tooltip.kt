/*
 * Shows a tap-triggered tooltip. Tooltip wraps the caller's content and hands it a callback that
 * sets a visibility flag; while that flag is set, it opens a non-focusable Popup placed by
 * TooltipPositionProvider. The anchor's window bounds, recorded on every layout pass, decide how
 * wide the bubble may grow on the requested side. TooltipBubble draws the rounded grey text box
 * plus a triangular Arrow pointing back at the anchor, and a tap on the bubble or outside it hides
 * the popup again.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * The bubble background and the arrow fill share this colour, so the two read as one shape.
 */
private val BubbleColor = Color(0xFFDFDFDF)
private val ArrowLength = 8.dp
private val ArrowWidth = 16.dp
/**
 * Padding around the whole bubble-and-arrow group, which is also part of the tap target.
 */
private val BubbleMargin = 8.dp
/**
 * A floor for the bubble's maximum width, so a tooltip close to a screen edge still gets usable
 * room.
 */
private val MinBubbleWidth = 160.dp

@Composable
fun Tooltip(
    text: String,
    side: TooltipSide,
    modifier: Modifier = Modifier,
    textSize: TextUnit = 13.sp,
    content: @Composable (onTap: () -> Unit) -> Unit,
) {
    var isVisible by remember { mutableStateOf(false) }
    // Stays Rect.Zero until the first layout. It is in window coordinates, so it can be compared
    // directly with the window's container size.
    var iconBounds by remember { mutableStateOf(Rect.Zero) }
    Box(modifier = modifier.onGloballyPositioned { iconBounds = it.boundsInWindow() }) {
        // The callback only ever shows the tooltip, so repeated taps on the content keep it
        // visible rather than toggling it.
        content { isVisible = true }
        if (isVisible) {
            val density = LocalDensity.current
            val screenSize = LocalWindowInfo.current.containerSize
            // Horizontal room available for the bubble on the requested side, which lies on the
            // right of the anchor for START in a right-to-left layout
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            val availableX = when (side) {
                TooltipSide.START -> if (rtl) screenSize.width - iconBounds.right else iconBounds.left
                TooltipSide.END -> if (rtl) iconBounds.left else screenSize.width - iconBounds.right
                TooltipSide.TOP -> screenSize.width.toFloat()
            }
            // availableX is in pixels and is converted to dp here. For example, with END, a
            // 1280px-wide window and an anchor whose right edge is at 1000px, this gives 280px; at
            // density 2 that is 140dp, which is then raised to 160dp.
            val bubbleWidth = density.run { availableX.toDp() }.coerceAtLeast(MinBubbleWidth)
            // Keyed on side, so recomposition reuses the same provider instead of building a new
            // one each time.
            val positionProvider = remember(side) { TooltipPositionProvider(side) }
            // Because the popup is not focusable, it does not take focus from the screen behind
            // it, while outside taps still reach onDismissRequest.
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { isVisible = false },
                properties = PopupProperties(focusable = false, dismissOnClickOutside = true),
            ) {
                TooltipBubble(
                    text = text,
                    side = side,
                    textSize = textSize,
                    maxWidth = bubbleWidth,
                    onClick = { isVisible = false },
                )
            }
        }
    }
}

@Composable
fun TooltipBubble(
    text: String,
    side: TooltipSide,
    textSize: TextUnit = 13.sp,
    maxWidth: Dp = Dp.Unspecified,
    onClick: () -> Unit = {},
) {
    val interactionSource = remember { MutableInteractionSource() }
    // With no indication, tapping the bubble shows no ripple.
    val clickModifier = Modifier.clickable(interactionSource, indication = null, onClick = onClick)

    val bubbleShape = RoundedCornerShape(8.dp)
    val bubble: @Composable () -> Unit = {
        BasicText(
            text = text,
            style = TextStyle(
                color = Color.Black,
                fontSize = textSize,
                fontFamily = nunito,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
            modifier = Modifier
                .shadow(6.dp, bubbleShape)
                .background(BubbleColor, bubbleShape)
                .padding(10.dp),
        )
    }

    // Only a maximum is set, so short text stays narrow; the default Dp.Unspecified leaves the
    // width unbounded.
    val bubbleModifier = Modifier.widthIn(max = maxWidth)
    val margin = BubbleMargin

    // The order of the children places the arrow on the side facing the anchor. For START, the
    // bubble comes first and the arrow follows it, pointing right.
    when (side) {
        TooltipSide.START -> Row(
            modifier = clickModifier.padding(margin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = bubbleModifier) { bubble() }
            Arrow(side)
        }

        TooltipSide.END -> Row(
            modifier = clickModifier.padding(margin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Arrow(side)
            Box(modifier = bubbleModifier) { bubble() }
        }

        TooltipSide.TOP -> Column(
            modifier = clickModifier.padding(margin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = bubbleModifier) { bubble() }
            Arrow(side)
        }
    }
}

@Composable
private fun Arrow(side: TooltipSide) {
    // The arrow's dimensions swap by side: arrows for START and END are 8dp wide by 16dp tall,
    // while the TOP arrow is 16dp wide by 8dp tall.
    val (w, h) = if (side == TooltipSide.TOP) ArrowWidth to ArrowLength else ArrowLength to ArrowWidth
    Canvas(modifier = Modifier.size(w, h)) {
        val wPx = size.width
        val hPx = size.height
        val path = Path().apply {
            // Each triangle puts its apex at the middle of the edge that faces the anchor:
            // right-middle for START, left-middle for END and bottom-centre for TOP.
            when (side) {
                TooltipSide.START -> {
                    moveTo(0f, 0f)
                    lineTo(wPx, hPx / 2)
                    lineTo(0f, hPx)
                }

                TooltipSide.END -> {
                    moveTo(wPx, 0f)
                    lineTo(0f, hPx / 2)
                    lineTo(wPx, hPx)
                }

                TooltipSide.TOP -> {
                    moveTo(0f, 0f)
                    lineTo(wPx, 0f)
                    lineTo(wPx / 2, hPx)
                }
            }
            // close() joins the last point back to the first, and drawPath then fills the triangle
            // in the bubble colour.
            close()
        }
        drawPath(path, BubbleColor)
    }
}
