/*
 * Runs a card pulse on four caller-owned Animatable values: a slide, then a tilt and fade-out,
 * with a rotation running alongside.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos

// Cosine curve: slow at the start and the end, fast in the middle.
private val AccelerateDecelerate = Easing { fraction ->
    (cos((fraction + 1f) * PI) / 2.0 + 0.5).toFloat()
}

fun CoroutineScope.cardPulseAnimation(
    rotation : Animatable<Float, AnimationVector1D>,
    slide : Animatable<Float, AnimationVector1D>,
    rotationY : Animatable<Float, AnimationVector1D>,
    nexus : Boolean,
    alpha : Animatable<Float, AnimationVector1D>
) : Job {
    // This rotation is not a child of the returned Job, so joining or cancelling that Job neither
    // waits for nor stops it; it runs from 400 ms to 1200 ms.
    launch{
        delay(400)
        rotation.animateTo(-30f,
            tween(800))
    }
    return launch {
        slide.animateTo(1f,
            tween(1000, easing = AccelerateDecelerate))
        // Tilt towards the side given by nexus, then back to flat
        launch {
            rotationY.animateTo(if(nexus) 20f else -20f,
                tween(800))
            rotationY.animateTo(0f,
                tween(800))
        }
        launch {
            delay(2000)
            alpha.animateTo(0f,tween(1300))
        }
        // Keeps the Job alive past the tilt (1600 ms) and fade (2000 + 1300 = 3300 ms), so it
        // completes 5000 ms after launch.
        delay(4000)
    }
}
