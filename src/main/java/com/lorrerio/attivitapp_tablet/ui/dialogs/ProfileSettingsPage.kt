/*
 * Compose pieces for a profile home entry: HomeEntry stacks a fixed square box over a label and
 * can lay an alert badge over that box's bottom-end corner. The box holds a picture slot that a
 * caller can fill with Avatar or ProgressRing. Both of those take the caller's modifier, so their
 * size and placement come from the slot they fill. Shared dp and sp constants set all sizes, and
 * the tvdpi flag switches the label between two font sizes.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R

const val APPEARANCE_FONT_SIZE_NORMAL = 24

const val APPEARANCE_FONT_SIZE_BIG = 28

/**
 * The box is this many dp on each side, and the ring subtracts its stroke width from it: a 140 dp
 * box gives a 130 dp arc bounding square.
 */
const val PROGRESS_RING_SIZE_DP = 140

const val PROGRESS_RING_WIDTH_DP = 10

/**
 * Used as a y offset in HomeEntry, so the badge sits 3 dp below the box's bottom-end corner.
 */
const val ALERT_X_TRANSLATION_DP = 3

const val ALERT_SIZE_DP = 40

/**
 * Start and end colors of the sweep gradient that fills the ring's arc.
 */
private val GradientStart = Color(0xFFF5AC3F)
private val GradientEnd = Color(0xFFF33A00)

@Composable
private fun HomeEntry(
    label: String,
    alert: Boolean,
    tvdpi: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    picture: @Composable BoxScope.() -> Unit,
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(PROGRESS_RING_SIZE_DP.dp)) {
            // The picture is drawn first, so the alert image drawn after it stacks on top.
            picture()
            if (alert) {
                Image(
                    painter = painterResource(R.drawable.btn_alert),
                    contentDescription = null,
                    modifier = Modifier
                        .size(ALERT_SIZE_DP.dp)
                        .align(Alignment.BottomEnd)
                        .offset(y = ALERT_X_TRANSLATION_DP.dp),
                )
            }
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 12.dp),
            style = profileStyle(
                fontWeight = FontWeight.ExtraBold,
                fontSize = if (tvdpi) APPEARANCE_FONT_SIZE_BIG.sp else APPEARANCE_FONT_SIZE_NORMAL.sp,
            ),
        )
    }
}

@Composable
private fun Avatar(avatar: Bitmap?, modifier: Modifier) {
    // remember keyed on the bitmap reuses one painter across recompositions and builds a new one
    // only when a different Bitmap instance arrives, while null falls back to the bundled default
    // avatar.
    val painter = if (avatar != null) {
        remember(avatar) { BitmapPainter(avatar.asImageBitmap()) }
    } else {
        painterResource(R.drawable.default_user_avatar_m)
    }

    // Crop fills the circular clip and cuts off overflow, so non-square pictures are not
    // letterboxed.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun ProgressRing(progress: Float, modifier: Modifier) {
    // The animated value eases toward progress over one second and is multiplied by 360 below, so
    // 0.5 sweeps 180 degrees and 1.0 a full circle.
    val shareAnimation = animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 1_000),
        label = "ring",
    )

    // The lambda reads shareAnimation.value only while drawing, so animation frames redraw the
    // canvas without recomposing, and it is remembered per State object.
    val ringDrawScope: DrawScope.() -> Unit = remember(shareAnimation) {
        {
            val widthPx = PROGRESS_RING_WIDTH_DP.dp.toPx()
            // A stroke is centered on its path, so insetting by half the width keeps it inside the
            // canvas: a 10 dp stroke means a 5 dp inset on each side and a square 10 dp smaller.
            val padding = widthPx / 2
            val center = center
            val canvasSize = drawContext.size
            // Restoring in finally undoes the rotation even if drawing throws, and the saved size
            // is written back so later drawing sees the original canvas size.
            drawContext.canvas.save()
            try {
                // Start the arc at the top instead of the right-hand side
                drawContext.transform.rotate(degrees = -90f, pivot = center)
                drawArc(
                    brush = Brush.sweepGradient(listOf(GradientStart, GradientEnd)),
                    startAngle = 0f,
                    sweepAngle = shareAnimation.value * 360f,
                    useCenter = false,
                    topLeft = Offset(padding, padding),
                    size = Size(
                        width = size.width - widthPx,
                        height = size.height - widthPx,
                    ),
                    style = Stroke(
                        width = widthPx,
                        cap = StrokeCap.Butt,
                    ),
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = canvasSize
            }
        }
    }
    Canvas(modifier = modifier, onDraw = ringDrawScope)
}
