/*
 * Shows the subscription section of a prize panel as a scrolling list of subscription cards
 * followed by a show-all row. The list's height animates between a capped collapsed size and no
 * cap when expanded. One scroll state is shared by the scroll modifier and a bottom fade mask, so
 * the fade appears only while more content lies below.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
//  Section: Subscriptions
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun SubscriptionBlock(
    state: TappPrizePanelState,
    callbacks: TappPrizeCallbacks,
    images: PrizeImages,
    tvdpi: Boolean,
) {
    // Animate the list height for expand/collapse.
    // For 3+ items, the collapsed list is capped at a lower height.
    val collapseHeight = if (state.subscriptions.size > 2) 220.dp else if (tvdpi) 230.dp else 250.dp
    // Three or more items always cap at 220dp; otherwise the cap is 230dp with tvdpi and 250dp
    // without it. Dp.Unspecified means no cap, and the modifier chain below skips heightIn
    // entirely in that case.
    val maxListHeight = if (state.subscriptionsExpanded) Dp.Unspecified else collapseHeight

    // The same state drives fadingBottom and verticalScroll, so the fade tracks the real scroll
    // position.
    val listScrollState = rememberScrollState()
    val fadeHeight = if (tvdpi) 64.dp else 48.dp

    // In the inner list, heightIn comes before verticalScroll so the scroll area gets a bounded
    // viewport to scroll within.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Animated, scrollable list of cards with a bottom fade for overflow hint
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize(animationSpec = tween(durationMillis = 1000, easing = LinearEasing))
                .then(if (maxListHeight != Dp.Unspecified) Modifier.heightIn(max = maxListHeight) else Modifier)
                .fadingBottom(listScrollState, fadeHeight)
                .verticalScroll(listScrollState),
        ) {
            state.subscriptions.forEach { sub ->
                SubscriptionCard(sub, callbacks, images)
            }
        }
        // The row sits outside the capped list, so it stays visible while the list is collapsed.
        ShowAllRow(state.showAllSubscriptions, callbacks::onShowAllSubscriptions)
    }
}

private fun Modifier.fadingBottom(scrollState: ScrollState, fadeHeight: Dp): Modifier {
    return this
        .graphicsLayer {
            // Draw offscreen so the DstIn gradient masks only this content
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            drawContent()
            // When the list is at the bottom, or its content fits so both values are 0, no fade is
            // drawn.
            val showFade = scrollState.value < scrollState.maxValue
            if (showFade) {
                // If the list is shorter than the fade, the gradient spans its whole height and
                // does not start above the top.
                val h = fadeHeight.toPx().coerceAtMost(size.height)
                // DstIn keeps the content only where the gradient is opaque, fading it to
                // invisible at the bottom edge.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Black, Color.Transparent),
                        startY = size.height - h,
                        endY = size.height,
                    ),
                    topLeft = Offset(0f, size.height - h),
                    size = Size(size.width, h),
                    blendMode = BlendMode.DstIn,
                )
            }
        }
}
