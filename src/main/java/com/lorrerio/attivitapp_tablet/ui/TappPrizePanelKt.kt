/*
 * Draws one flip card of the prize panel, a prize or a promo, from the shared TappPrizePanelState.
 * The card's open state and shake trigger come from that state by matching the card's key. A
 * half-turn flip animation decides whether the front (fill bar and face) or the back (confirm
 * side) is drawn. Taps reach the callbacks only when the card is tappable.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Background colour for prize cards; promo cards use PromoBlue.
 */
private val CardGray = Color(0xFFDFDFDF)
private val PromoBlue = Color(0xFF3889C6)

/** A single flip card (prize or promo). */
@Composable
private fun PrizeCard(
    ui: PrizeCardUi,
    index: Int,
    state: TappPrizePanelState,
    callbacks: TappPrizeCallbacks,
    images: PrizeImages,
    tvdpi: Boolean,
    animate: Boolean,
) {
    val isPrize = ui.kind == PrizeKind.PRIZE
    // Promo cards skip prizeCardStyle and always get the same fixed style.
    val style = if (isPrize) prizeCardStyle(ui.percent, index, state.firstNotGettable)
    else PrizeCardStyle(0, true, false)
    val isOpen = state.openKey == ui.key

    // Runs 0 to 1 over 500 ms when openKey becomes this card's key, and back to 0 when openKey
    // changes away.
    val flip by animateFloatAsState(
        targetValue = if (isOpen) 1f else 0f,
        animationSpec = tween(500, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)),
        label = "flip",
    )

    // The front turns from 0° to 90° around X, then the back comes in from -90° back to 0°.
    val front = flip < 0.5f
    // For example, flip 0.25 gives 45° on the front and flip 0.75 gives -45° on the back. At 0.5
    // the card is edge-on, at 90° or -90°, so the swap of sides is not seen.
    val angle = if (front) flip * 180f else (flip - 1f) * 180f
    val shake = remember { Animatable(0f) }
    // Because the count keys the effect, each new trigger restarts the wobble, even on the same
    // card; a count of 0 never shakes.
    val shakeCount = state.shakeCount
    val shakeThis = state.shakeKey == ui.key
    // On a shake trigger, swing the card ±1° six times, 60 ms each, then snap back to centre.
    LaunchedEffect(shakeCount, shakeThis) {
        if (shakeThis && shakeCount > 0) {
            shake.snapTo(-1f)
            var target = 1f
            // Targets alternate 1, -1, 1, -1, 1, -1, about 360 ms in all.
            repeat(6) { shake.animateTo(target, tween(60, easing = LinearEasing)); target = -target }
            shake.snapTo(0f)
        }
    }

    // graphicsLayer takes the camera distance in pixels, so it is scaled by the screen density.
    val density = LocalDensity.current.density
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .graphicsLayer {
                rotationX = angle
                rotationZ = shake.value
                cameraDistance = 6f * 2f * density
            }
            .shadow(3.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(if (isPrize) CardGray else PromoBlue)
            .then(if (ui.tappable) Modifier.clickable { callbacks.onCardClick(ui) } else Modifier),
    ) {
        if (!front) {
            // Back of the card, once it has turned past half way: the confirm side.
            ConfirmSide(ui = ui, state = state, callbacks = callbacks, tvdpi = tvdpi, animate = animate)
        } else {
            // Only prize cards draw the bar, and it comes first so the face is drawn over it.
            if (isPrize) FillBar(ui, index, state, style, animate = animate)
            PrizeFace(ui = ui, state = state, style = style, images = images, tvdpi = tvdpi)
        }
    }
}
