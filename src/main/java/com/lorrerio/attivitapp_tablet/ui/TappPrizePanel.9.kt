/*
 * Draws a full-width row holding a thin gray divider and, when showButton is true, a clickable
 * pill button centered over it. A custom measure policy places the button 28dp above the row's top
 * so it overlaps whatever sits above. The policy depends on child order: the button comes first
 * and only exists when showButton is true, and the divider is always last. The row height is the
 * larger of the divider plus its margins or the part of the button below the row's top.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.ui.theme.Nunito
import kotlin.math.max

/**
 * The fill and border colors are used only by the pill button; the border is drawn over the fill.
 */
private val ShowAllFill = Color(0xFF0E4672)
private val ShowAllStroke = Color(0xFFF6EFE4)
private val DividerGray = Color(0xFFD5D5D5)

// A full-width row with a thin divider line and an optional pill-shaped
// "show all" button centered on top, overlapping the area above the row.
@Composable
private fun ShowAllRow(showButton: Boolean, onClick: () -> Unit) {
    // Keyed on showButton because the policy captures it to decide whether the first child is the
    // button; a stale policy would mistake the divider for the button.
    val policy = remember(showButton) {
        MeasurePolicy { measurables, constraints ->
            val dividerMeasurable = measurables.last()
            val buttonMeasurable = if (showButton) measurables.first() else null
            // Zero minimums let the pill wrap its text instead of being stretched by the
            // full-width constraints.
            val buttonPlaceable = buttonMeasurable?.measure(constraints.copy(minWidth = 0, minHeight = 0))
            // This leaves a 16dp inset on each side; coercing to zero avoids a negative width when
            // the row is narrower than 32dp.
            val dividerWidth = (constraints.maxWidth - 32.dp.roundToPx()).coerceAtLeast(0)
            val dividerPlaceable = dividerMeasurable.measure(
                constraints.copy(
                    minWidth = dividerWidth,
                    maxWidth = dividerWidth,
                    minHeight = 0,
                ),
            )
            val buttonOverlap = 28.dp.roundToPx()
            val dividerTop = 5.dp.roundToPx()
            val dividerBottom = 7.dp.roundToPx()
            // Example at density 1 with a 1px divider: 5 + 1 + 7 = 13; a 36px button gives 36 - 28
            // = 8, so the height is 13. A button taller than 41px would set the height instead.
            val height = max(
                dividerTop + dividerPlaceable.height + dividerBottom,
                buttonPlaceable?.let { it.height - buttonOverlap } ?: 0,
            )
            layout(constraints.maxWidth, height) {
                // The divider sits 7dp above the bottom edge; with a height of 13 that puts it at
                // y = 5.
                dividerPlaceable.place(
                    x = 16.dp.roundToPx(),
                    y = height - dividerBottom - dividerPlaceable.height,
                )
                // A negative y places the button above the row's own bounds, which makes it
                // overlap the content above.
                buttonPlaceable?.place(
                    x = (constraints.maxWidth - buttonPlaceable.width) / 2,
                    y = -buttonOverlap,
                )
            }
        }
    }
    Layout(
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = policy,
        content = {
            if (showButton) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(32.dp))
                        .background(ShowAllFill)
                        .drawBehind {
                            // The border is inset by half the stroke so the whole 2dp line falls
                            // inside the clipped rounded shape.
                            val stroke = 2.dp.toPx()
                            drawRoundRect(
                                color = ShowAllStroke,
                                topLeft = Offset(stroke / 2f, stroke / 2f),
                                size = Size(size.width - stroke, size.height - stroke),
                                cornerRadius = CornerRadius(32.dp.toPx()),
                                style = Stroke(width = stroke),
                            )
                        }
                        .clickable(onClick = onClick)
                        .padding(horizontal = 22.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = stringResource(R.string.tapp_show_subscription),
                        style = TextStyle(
                            color = Color.White,
                            fontFamily = Nunito,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                        ),
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(DividerGray),
            )
        },
    )
}
