package com.lorrerio.attivitapp_tablet.ui.compose

import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/**
 * Simulates falling snowflakes in a width-by-height area. reset gives each flake a random size,
 * speed, drift and x. update moves the flakes by speed times elapsed frames and recycles those
 * that pass the bottom.
 */
class SnowField(
    private val width: Int,
    private val height: Int,
    private val minSize: Int,
    private val maxSize: Int,
    count: Int = 100,
    private val random: Random = Random(),
) {
    val flakes: List<Snowflake> = List(count) {
        Snowflake().also { flake ->
            reset(flake)
            // Starts flakes between one height above the area and just above it, so they enter
            // gradually.
            flake.y = (random.nextDouble() * height - height - flake.radius).toFloat()
        }
    }

    fun update(frames: Float) {
        for (flake in flakes) {
            flake.x += flake.speedX * frames
            flake.y += flake.speedY * frames
            if (flake.y > height) {
                flake.y = -flake.radius.toFloat()
                reset(flake)
            }
        }
    }

    /**
     * A half-normal sample over 3, redrawn while above 1, lies in 0..1 near 0, so small flakes
     * dominate.
     */
    private fun gaussianFraction(): Float {
        var fraction: Double
        do {
            fraction = kotlin.math.abs(random.nextGaussian() / 3.0)
        } while (fraction > 1.0)
        return fraction.toFloat()
    }

    private fun reset(flake: Snowflake) {
        flake.radius = minSize + (gaussianFraction() * (maxSize - minSize)).toInt()
        val fraction = if (maxSize > minSize) {
            (flake.radius - minSize).toFloat() / (maxSize - minSize)
        } else 0f
        // Speed runs from 2 at minSize to 8 at maxSize.
        val speed = 2f + fraction * 6f
        // Up to 10 degrees either side of vertical.
        val angle = Math.toRadians((random.nextDouble() * 10) * if (random.nextBoolean()) 1 else -1)
        flake.speedX = (speed * sin(angle)).toFloat()
        flake.speedY = (speed * cos(angle)).toFloat()
        flake.alpha = (150 + random.nextInt(100)) / 255f
        flake.x = (random.nextDouble() * width).toFloat()
    }
}
