/*
 * Builds a full-screen white page whose width is split between a prize panel and a right panel,
 * each composed only while its TappPageState flag is true. Feedback, an optional snackbar anchor
 * and an optional confetti view are then stacked on top. Later children of the outer Box draw
 * above earlier ones, so call order sets the stacking.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun TappPage(
    state: TappPageState,
    prizePanel: @Composable () -> Unit,
    rightPanel: @Composable () -> Unit,
    feedback: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    snackbarAnchor: View? = null,
    confetti: View? = null,
) {
    Box(modifier = modifier.fillMaxSize().background(Color.White)) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
            // Row shares width by weight ratio, so 0.66 and 0.33 still fill it: 0.66/0.99 gives
            // this box two thirds.
            Box(modifier = Modifier.weight(0.66f).fillMaxSize()) {
                // A hidden panel still keeps its share of width, leaving it blank.
                if (state.prizeVisible) prizePanel()
            }
            Box(modifier = Modifier.weight(0.33f).fillMaxSize()) {
                if (state.rightVisible) rightPanel()
            }
        }
        feedback()
        if (snackbarAnchor != null) {
            // Zero-height anchor pinned to the bottom edge
            AndroidView(
                factory = { snackbarAnchor },
                modifier = Modifier.align(Alignment.BottomCenter).size(1.dp, 0.dp)
            )
        }
        // Composed last, so confetti draws above the panels and feedback.
        if (confetti != null) {
            AndroidView(
                factory = { confetti },
                // Measure 50dp taller than available and shift up so the view starts above the top edge
                modifier = Modifier.layout { measurable, constraints ->
                    val pullback = 50.dp.roundToPx()
                    // With maxHeight 800px and pullback 100px, the view is 900px tall at y=-100,
                    // so its bottom meets the box bottom.
                    val h = constraints.maxHeight + pullback
                    val p = measurable.measure(Constraints.fixed(constraints.maxWidth, h))
                    // Only the box size is reported, so the extra height never changes the
                    // parent's layout.
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        p.place(0, -pullback)
                    }
                }
            )
        }
    }
}
