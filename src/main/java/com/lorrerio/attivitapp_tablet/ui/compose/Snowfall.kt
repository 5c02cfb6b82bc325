/*
 * Draws white circles from a SnowField onto a Canvas. The field is rebuilt whenever the measured
 * canvas size changes. When animated, the field advances once per display frame by the elapsed
 * time counted in 60 fps frames. The frame loop writes tick, and the canvas reads it, so every
 * frame triggers a redraw.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

private const val SNOWFLAKES = 100
private const val MIN_SIZE_DP = 2
private const val MAX_SIZE_DP = 8
private const val MIN_SPEED = 2f
private const val MAX_SPEED = 8f
private const val MIN_ALPHA = 150
private const val MAX_ALPHA = 250
private const val MAX_ANGLE_DEGREES = 10.0
/**
 * Nanoseconds in one 60 fps frame, so elapsed nanoseconds divided by this gives frames, e.g.
 * 33,333,333 ns gives about 2.
 */
private const val FRAME_NANOS = 1_000_000_000f / 60f
/**
 * Caps each update, so a 500 ms stall (about 30 frames) advances the snow by only 4 frames.
 */
private const val MAX_FRAMES_PER_STEP = 4f

fun DrawScope.drawSnow(field: SnowField) {
    for (flake in field.flakes) {
        drawCircle(
            color = Color.White.copy(alpha = flake.alpha),
            radius = flake.radius.toFloat(),
            center = Offset(flake.x, flake.y),
        )
    }
}

@Composable
fun Snowfall(
    modifier: Modifier = Modifier,
    animated: Boolean = true,
) {
    val density = LocalDensity.current
    var size by remember { mutableStateOf(IntSize.Zero) }
    var tick by remember { mutableLongStateOf(0L) }

    // Keyed on size so a resize builds a fresh field; it stays null until both dimensions are
    // positive, so no field is made for an unmeasured canvas.
    val field = remember(size) {
        if (size.width > 0 && size.height > 0) {
            SnowField(
                width = size.width,
                height = size.height,
                minSize = with(density) { MIN_SIZE_DP.dp.roundToPx() },
                maxSize = with(density) { MAX_SIZE_DP.dp.roundToPx() },
            )
        } else {
            null
        }
    }

    // Keyed on field and animated, so a new field or a change of animated cancels the previous
    // loop and starts one for the current state.
    LaunchedEffect(field, animated) {
        if (field == null || !animated) return@LaunchedEffect
        // The first frame only records a baseline, so the first update measures the gap between
        // two real frames.
        var previous = withFrameNanos { it }
        while (true) {
            withFrameNanos { frame ->
                val delta = (frame - previous) / FRAME_NANOS
                field.update(delta.coerceAtMost(MAX_FRAMES_PER_STEP))
                previous = frame
                // Storing the frame time into tick is what invalidates the Canvas below.
                tick = frame
            }
        }
    }

    Canvas(modifier = modifier.onSizeChanged { size = it }) {
        // Reading the frame state makes the canvas redraw on every animation frame.
        @Suppress("UNUSED_VARIABLE")
        val _frame = tick
        // Nothing is drawn until the canvas has been measured.
        field?.let { drawSnow(it) }
    }
}
