/*
 * Builds the reward-effect parameters for one level at construction, all drawn from a Random
 * seeded with seed, so equal level and seed always yield equal arrays. level indexes the per-level
 * tables, so it must be in their range.
 */
package com.lorrerio.attivitapp_tablet.ui

import kotlin.math.PI
import kotlin.random.Random

/**
 * Parametri casuali, ma riproducibili dal [seed], degli effetti premio per un
 * livello: pioggia di monete, ondate, scintille a raggiera, raggi e flash.
 */
class PayFirstEffects(val level: Int, seed: Long, rain: Boolean = true) {
    /**
     * Fields draw from this generator in declaration order, so reordering them changes the values
     * a seed produces.
     */
    private val random = Random(seed)

    /** Valore casuale uniforme fra [from] e [to]. */
    private fun between(from: Float, to: Float): Float = from + random.nextFloat() * (to - from)

    /**
     * When rain is false, every rain array is empty.
     */
    val rainCount = if (rain) RAIN_COINS[level] else 0
    val rainSize = FloatArray(rainCount) { between(56f, 104f) }
    val rainX = FloatArray(rainCount) { between(40f, 1240f) }
    val rainDrift = FloatArray(rainCount) { between(-70f, 70f) }
    val rainTurnFrom = FloatArray(rainCount) { between(-180f, 180f) }
    val rainTurnTo = FloatArray(rainCount) { between(-180f, 180f) }
    val rainFall = FloatArray(rainCount) { between(1000f, 1500f) }
    val rainDelay = FloatArray(rainCount) { between(0f, RAIN_SPREAD[level]) }

    val waves = WAVES[level]

    val sparkles = SPARKLES[level]

    /** Scintille distribuite a raggiera, con un leggero scarto casuale. */
    val sparkleAngle = FloatArray(sparkles) { i ->
        i.toFloat() / sparkles * 2f * PI.toFloat() + between(-0.15f, 0.15f)
    }
    /**
     * The multiplier grows with level: at level 5 it is 1.4, giving distances from 245 to 420.
     */
    val sparkleDistance = FloatArray(sparkles) { between(0.7f, 1.2f) * 250f * (level * 0.08f + 1f) }
    val sparkleMillis = FloatArray(sparkles) { between(600f, 860f) }

    val hasRays = level >= 1
    /**
     * Rays start at level 1 and become fully opaque from level 3.
     */
    val raysAlpha = if (level < 3) 0.8f else 1f
    val hasFlash = level >= 4
}
