/*
 * Renders the fill of a prize card's progress bar and supplies the looping pulse and bounce values
 * that the card visuals read. FillBar turns the card's percentage into a fraction held by an
 * Animatable, then draws that share of the box width. The model's selection, the panel's fill flag
 * and the caller's animate flag together decide whether the bar slides or jumps. The color tokens
 * and the achieved check are shared by the rest of the panel.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode

// Draws the filled portion of a prize card's bar, sliding it to the target
// width when the fill is animated and snapping it otherwise.
@Composable
private fun FillBar(
    scope: BoxScope,
    ui: PrizeCardUi,
    index: Int,
    state: TappPrizePanelState,
    style: PrizeCardStyle,
    animate: Boolean
) {
    // The percentage becomes the drawn width fraction, so 75 gives 0.75.
    val target = style.fillPercent / 100f
    // Kept across recompositions and starting at the first target, so only later target changes
    // can produce a visible slide.
    val fillAnim = remember { Animatable(target) }
    // Only cards selected by the model slide; all others snap to the target.
    val shouldAnimate = state.animateFill && isFillAnimated(index, style.fillPercent, state.firstNotGettable, state.cards.size)
    // A new key cancels the running effect, so a changed target continues from the current value
    // rather than restarting from zero.
    LaunchedEffect(target, shouldAnimate) {
        // The slide needs both the model's selection and the caller's flag, and either one being
        // false makes the bar jump straight to the target.
        if (shouldAnimate && animate) {
            fillAnim.animateTo(target, animationSpec = tween(2000, easing = LinearEasing))
        } else {
            fillAnim.snapTo(target)
        }
    }
    val fillStyle = state.fill
    // Because the animated value is read inside drawBehind, each frame only redraws the box and
    // does not recompose it.
    Box(scope.matchParentSize().drawBehind {
        // For a 400 px box at 0.75 this draws 300 px from the left edge, and 0 draws nothing.
        val w = size.width * fillAnim.value
        if (w > 0f) {
            // When a pattern is present, it tiles in both directions and is used instead of the
            // solid color.
            val shaderBrush = fillStyle.pattern?.let {
                ShaderBrush(ImageShader(it, TileMode.Repeated, TileMode.Repeated))
            }
            if (shaderBrush != null) {
                drawRect(shaderBrush, size = Size(w, size.height))
            } else {
                drawRect(fillStyle.color, size = Size(w, size.height))
            }
        }
    })
}

// ── Base tokens ──────────────────────────────────────────────
private val Teal       = Color(0xFF00DCA0)
/**
 * This is the same hue as Teal at 12% opacity.
 */
private val TealDim    = Color(0xFF00DCA0).copy(alpha = 0.12f)
private val Gold       = Color(0xFFF0C840)
private val NavyDeep   = Color(0xFF080C18)
private val BorderDark = Color(0xFF1E2540)
private val TextMuted     = Color(0xFF8899BB)
private val CardSurface   = Color(0xFF0C1020)
private val CardSurfaceLt = Color(0xFF111828)

// ── Helpers ──────────────────────────────────────────────────
private fun isAchieved(card: PrizeCardState, firstNotGettable: Int) =
    card.index < firstNotGettable

// ── Animation helpers ────────────────────────────────────────

@Composable
private fun pulseAlpha(): Float {
    // The alpha fades from 1 to 0.4 over 800 ms and back again, a 1600 ms cycle that repeats while
    // the caller stays composed.
    val transition = rememberInfiniteTransition(label = "pulse")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_alpha"
    )
    return alpha
}

@Composable
private fun prizeBounce(): Float {
    // The offset swings between 0 and -3 over 1200 ms each way.
    val transition = rememberInfiniteTransition(label = "bounce")
    val offset by transition.animateFloat(
        initialValue = 0f,
        targetValue = -3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "bounce_offset"
    )
    return offset
}
