/*
 * Turns a millisecond clock into a timed celebration for a pay-first amount and paints it.
 * payFirstLevel ranks the amount into five levels, the same count as the entries of the rain,
 * sparkle and wave tables. The timing functions turn the frame clock, or a separate exit clock
 * that starts at zero, into eased 0..1 progress, offsets, rotations and alphas for the coin toss,
 * idle float, shine sweeps and the lose or collect exit. The DrawScope extensions paint the reveal
 * background, rays, falling coins and burst in a 1280×800 design frame scaled by unitPx. Nothing
 * here holds state, so each frame calls these with the current times.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * Like the tables below, this has five entries, one for each level 0..4 that payFirstLevel can
 * return.
 */
internal val COUNT_MILLIS = longArrayOf(0, 700, 850, 1_000, 1_200)

internal val RAIN_COINS = intArrayOf(4, 10, 18, 30, 48)
internal val RAIN_SPREAD = floatArrayOf(300f, 500f, 800f, 1_100f, 1_500f)
internal val SPARKLES = intArrayOf(6, 14, 14, 20, 26)
internal val WAVES = intArrayOf(1, 2, 2, 3, 3)

/**
 * Positions and sizes are in design units; the drawing functions multiply them by unitPx to get
 * pixels, and the coin centre sits at the frame's horizontal midpoint (640 = 1280 / 2).
 */
internal const val FRAME_WIDTH = 1_280f
internal const val FRAME_HEIGHT = 800f
internal const val COIN_CENTER_X = 640f
internal const val COIN_CENTER_Y = 175f
internal const val BURST_END_MILLIS = 2_040f
/**
 * Equals the flash's end: kicker start 860 + FLASH_MILLIS 560 = 1420.
 */
internal const val FLASH_END_MILLIS = 1_420f
/**
 * From here the idle bob, coin shine and steady ray rotation begin; it has the same value as
 * PAY_FIRST_ENTRY_MILLIS.
 */
internal const val IDLE_START = 2_060f

private const val RISE_MILLIS = 480f
private const val RING_MILLIS = 300f
private const val REVEAL_MILLIS = 560f
private const val FLASH_MILLIS = 560f
private const val FLASH_ALPHA = 0.38f
/**
 * One full ray turn every 90 s once idle, which is 0.004° per ms.
 */
private const val RAYS_TURN_MILLIS = 90_000f
private const val RAYS_STEP_MILLIS = 200f
private const val COLLECT_PRESS_MILLIS = 200f
private const val COLLECT_FADE_MILLIS = 240f
private const val COLLECT_LIFT_Y = 345f
internal const val RAIN_END_MILLIS = 3_900f
internal const val RAIN_COIN_FRAME_SIZE = 104f
private const val RAIN_MIN_SIZE = 56f
private const val RAIN_MAX_SIZE = 104f
private const val RAIN_MIN_FALL = 1_000f
private const val RAIN_MAX_FALL = 1_500f
private const val BURST_BOX = 250f
internal const val LIFT_DISTANCE = COLLECT_LIFT_Y

private const val LOSE_ROLL_MILLIS = 760f
private const val LOSE_FADE_MILLIS = 200f
/**
 * 0.90 × 1280 = 1152, the same value as ROLL_OUT_DISTANCE.
 */
private const val ROLL_OUT_X = FRAME_WIDTH * 0.90f
internal const val ROLL_OUT_DISTANCE = 1_152f
internal const val ROLL_OUT_TURN_DEGREES = 680f

internal const val STATIC_GOODBYE_MILLIS = 1_000f
internal const val PAY_FIRST_GOODBYE_MILLIS = 1_500L

/**
 * goodbyeProgress runs from 600 to 980 ms of the exit clock it is given.
 */
internal const val PAY_FIRST_GOODBYE_AT = 600f
internal const val PAY_FIRST_GOODBYE_RISE = 380f
/**
 * Shared time origin for the rain, rays, burst and flash.
 */
internal const val PAY_FIRST_KICKER_START = 860f
internal const val PAY_FIRST_NUMBER_START = 920f
internal const val PAY_FIRST_RING_START = 980f
internal const val PAY_FIRST_WELCOME_START = 1_280f
internal const val PAY_FIRST_COLLECT_START = 1_480f
internal const val PAY_FIRST_COLLECT_MILLIS = 620L
/**
 * The toss starts at 60 ms and lasts 800 ms, so the coin lands at 860 ms, when the squash begins.
 */
internal const val PAY_FIRST_LAND_MILLIS = 860f
private const val LAND_SQUASH_MILLIS = 320f

internal const val PAY_FIRST_LOSE_START = 1_580f
internal const val PAY_FIRST_LOSE_TOTAL_MILLIS = 2_460L

/**
 * 2100 + FINAL_FADE_MILLIS 360 = 2460, which is the value of PAY_FIRST_LOSE_TOTAL_MILLIS.
 */
private const val LOSE_FADE_START = 2_100f

private const val FINAL_FADE_MILLIS = 360f

/**
 * Each full bob takes two halves, 3400 ms, and peaks at −12.
 */
private const val FLOAT_HALF_MILLIS = 1_700f
private const val FLOAT_PX = 12f

/**
 * The coin shine sweeps for 0.28 × 3400 = 952 ms of each cycle. The button shine sweeps for 0.26 ×
 * 3800 = 988 ms of each cycle, starting at 2200 ms.
 */
private const val COIN_SHINE_PERIOD = 3_400f
private const val COIN_SHINE_FRACTION = 0.28f
private const val BUTTON_SHINE_DELAY = 2_200f
private const val BUTTON_SHINE_PERIOD = 3_800f
private const val BUTTON_SHINE_FRACTION = 0.26f

private val DEFAULT_THRESHOLDS = listOf(5, 15, 50, 100)

/**
 * Pay-first level 0..4: the index of the first threshold the amount stays below, or 4 above all
 * of them. Falls back to the default thresholds when fewer than four are given.
 */
internal fun payFirstLevel(amount: Double, conditions: List<Int>?): Int {
    // Only the first four entries are read. Example with the defaults: amount 12 is not below 5
    // but is below 15, so the level is 1.
    val thresholds = conditions?.takeIf { it.size >= 4 } ?: DEFAULT_THRESHOLDS
    return when {
        amount < thresholds[0] -> 0
        amount < thresholds[1] -> 1
        amount < thresholds[2] -> 2
        amount < thresholds[3] -> 3
        else -> 4
    }
}

/** Solid backdrop drawn outside the expanding reveal circle. */
internal val PayFirstBackdrop = Color(0xFF0B1F3A)

// --- timeline math: pure functions of the frame clock ---------------

private val ExpoOut = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/**
 * Every timeline value builds on this clamp: at time 1000, start 860 and duration 560 it gives
 * 0.25; before the start it gives 0, and after the end it gives 1.
 */
internal fun progress(time: Float, start: Float, duration: Float): Float =
    ((time - start) / duration).coerceIn(0f, 1f)

internal fun riseProgress(time: Float, start: Float): Float =
    ExpoOut.transform(progress(time, start, RISE_MILLIS))

internal fun goodbyeProgress(exitTime: Float): Float =
    ExpoOut.transform(progress(exitTime, PAY_FIRST_GOODBYE_AT, PAY_FIRST_GOODBYE_RISE))

/**
 * The exit clock is passed as a lambda and invoked only for LOSE and COLLECT, so NONE never reads
 * it; for example, COLLECT at 120 ms gives 1 − 120/240 = 0.5.
 */
internal fun exitFade(exit: PayFirstExit, exitTime: () -> Float): Float = when (exit) {
    PayFirstExit.NONE -> 1f
    PayFirstExit.LOSE -> 1f - progress(exitTime(), 0f, LOSE_FADE_MILLIS)
    PayFirstExit.COLLECT -> 1f - progress(exitTime(), 0f, COLLECT_FADE_MILLIS)
}

/** Last fade of the lose exit, starting 2100 ms into it; other exits stay opaque. */
internal fun finalFade(exit: PayFirstExit, exitTime: () -> Float): Float =
    if (exit == PayFirstExit.LOSE) 1f - progress(exitTime(), LOSE_FADE_START, FINAL_FADE_MILLIS) else 1f

/**
 * Gives a triangle that reaches 1 at 80 ms (p = 0.4) and falls back to 0 at 200 ms: 40 ms gives
 * 0.5, and 140 ms gives 0.3 / 0.6 = 0.5. Both before and after the press it gives 0.
 */
internal fun pressDepth(exitTime: Float): Float {
    val p = progress(exitTime, 0f, COLLECT_PRESS_MILLIS)
    return if (p < 0.4f) p / 0.4f else (1f - p) / 0.6f
}

/**
 * The apex falls at 0.62 × 800 = 496 ms into the toss, which is 556 ms on the clock.
 */
private const val TOSS_START_MILLIS = 60f
private const val TOSS_MILLIS = 800f
private const val TOSS_APEX = 0.62f
private const val TOSS_FROM_Y = 695f
private const val TOSS_APEX_Y = -34f
private const val TOSS_APEX_ROTATION = 700f
private const val TOSS_LAND_ROTATION = 1_080f
private const val TOSS_APEX_SCALE = 1.06f

/**
 * TossUp decelerates into the apex and TossDown accelerates out of it, so the toss phases share
 * the apex value at p = 0.62.
 */
private val TossUp = CubicBezierEasing(0.15f, 0.70f, 0.35f, 1f)
private val TossDown = CubicBezierEasing(0.55f, 0f, 0.90f, 0.50f)
private val InOut = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
private val QuartOut = CubicBezierEasing(0.25f, 1f, 0.5f, 1f)
private val RollIn = CubicBezierEasing(0.55f, 0f, 0.95f, 0.5f)
private val RainFall = CubicBezierEasing(0.35f, 0f, 0.85f, 0.7f)
private val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * The coin rises from y 695 past its resting 0 to −34, then drops back to 0. Before 60 ms it holds
 * at 695.
 */
internal fun tossOffsetY(time: Float): Float {
    val p = progress(time, TOSS_START_MILLIS, TOSS_MILLIS)
    return if (p < TOSS_APEX) lerp(TOSS_FROM_Y, TOSS_APEX_Y, TossUp.transform(p / TOSS_APEX))
    else lerp(TOSS_APEX_Y, 0f, TossDown.transform((p - TOSS_APEX) / (1f - TOSS_APEX)))
}

/**
 * The spin is 700° up to the apex and 1080° at landing, three full turns, so the coin lands
 * face-on.
 */
internal fun tossRotationX(time: Float): Float {
    val p = progress(time, TOSS_START_MILLIS, TOSS_MILLIS)
    return if (p < TOSS_APEX) lerp(0f, TOSS_APEX_ROTATION, TossUp.transform(p / TOSS_APEX))
    else lerp(TOSS_APEX_ROTATION, TOSS_LAND_ROTATION, TossDown.transform((p - TOSS_APEX) / (1f - TOSS_APEX)))
}

/**
 * The coin grows from half size to 1.06 at the apex, then settles to 1.
 */
internal fun tossScale(time: Float): Float {
    val p = progress(time, TOSS_START_MILLIS, TOSS_MILLIS)
    return if (p < TOSS_APEX) lerp(0.5f, TOSS_APEX_SCALE, TossUp.transform(p / TOSS_APEX))
    else lerp(TOSS_APEX_SCALE, 1f, TossDown.transform((p - TOSS_APEX) / (1f - TOSS_APEX)))
}

/** Landing squash accent, easing back to 1 once the coin has landed. */
internal fun squashX(time: Float): Float =
    if (time < PAY_FIRST_LAND_MILLIS) 1f
    else lerp(1.10f, 1f, ExpoOut.transform(progress(time, PAY_FIRST_LAND_MILLIS, LAND_SQUASH_MILLIS)))

/**
 * Pairs with squashX: at 860 ms the coin is 1.10 wide and 0.88 tall, easing back to 1 by 1180 ms.
 */
internal fun squashY(time: Float): Float =
    if (time < PAY_FIRST_LAND_MILLIS) 1f
    else lerp(0.88f, 1f, ExpoOut.transform(progress(time, PAY_FIRST_LAND_MILLIS, LAND_SQUASH_MILLIS)))

/** Idle float: an eased up-and-down bob that starts at IDLE_START. */
internal fun floatOffsetY(time: Float): Float {
    if (time < IDLE_START) return 0f
    // t counts half cycles, and t % 2 folded into 0..1..0 gives a triangle wave. Example: at 2910
    // ms t = 0.5, which eases to 0.5, giving −6; at 3760 ms t = 1 gives the top, −12.
    val t = (time - IDLE_START) / FLOAT_HALF_MILLIS
    val wave = t % 2f
    val tri = if (wave <= 1f) wave else 2f - wave
    return -FLOAT_PX * EaseInOut.transform(tri)
}

/**
 * Returns 0 for every other exit, so callers can apply it unconditionally; liftProgress below does
 * the same for COLLECT.
 */
internal fun rollProgress(exit: PayFirstExit, exitTime: Float): Float =
    if (exit == PayFirstExit.LOSE) RollIn.transform(progress(exitTime, 0f, LOSE_ROLL_MILLIS)) else 0f

internal fun liftProgress(exit: PayFirstExit, exitTime: Float): Float =
    if (exit == PayFirstExit.COLLECT) InOut.transform(progress(exitTime, 0f, PAY_FIRST_COLLECT_MILLIS.toFloat())) else 0f

/**
 * The ring grows from 980 to 1280 ms, ending exactly at PAY_FIRST_WELCOME_START.
 */
internal fun ringProgress(time: Float): Float =
    ExpoOut.transform(progress(time, PAY_FIRST_RING_START, RING_MILLIS))

/** Shine phase: -1 while idle, otherwise the eased 0..1 sweep of the current cycle. */
internal fun coinShine(time: Float): Float {
    if (time < IDLE_START) return -1f
    // Example: at 2560 ms cyclePos = 500, which is within 952, so the eased value is about 0.53;
    // at 3200 ms cyclePos = 1140 gives −1.
    val cyclePos = (time - IDLE_START) % COIN_SHINE_PERIOD
    return if (cyclePos <= COIN_SHINE_FRACTION * COIN_SHINE_PERIOD) {
        EaseInOut.transform(cyclePos / (COIN_SHINE_FRACTION * COIN_SHINE_PERIOD))
    } else {
        -1f
    }
}

internal fun buttonShine(time: Float): Float {
    if (time < BUTTON_SHINE_DELAY) return -1f
    val cyclePos = (time - BUTTON_SHINE_DELAY) % BUTTON_SHINE_PERIOD
    return if (cyclePos <= BUTTON_SHINE_FRACTION * BUTTON_SHINE_PERIOD) {
        CssEase.transform(cyclePos / (BUTTON_SHINE_FRACTION * BUTTON_SHINE_PERIOD))
    } else {
        -1f
    }
}

/**
 * Uses the same control points as the CSS "ease" timing function.
 */
private val CssEase = CubicBezierEasing(0.25f, 0.10f, 0.25f, 1f)

/** Once idle, the rays clock advances in 200 ms steps. */
internal fun raysTime(time: Float): Float =
    if (time < IDLE_START) time else IDLE_START + floor((time - IDLE_START) / RAYS_STEP_MILLIS) * RAYS_STEP_MILLIS

// --- drawing ----------------------------------------------------------------------------

internal fun DrawScope.drawPayFirstBackground(brush: Brush, unitPx: Float, time: Float) {
    // The circle eases out toward 1494 units in 560 ms, so it covers most of its growth early.
    val radius = ExpoOut.transform(progress(time, 0f, REVEAL_MILLIS)) * 1_494f * unitPx
    // 894 units is close to the coin centre's distance to the lower corners, √(640² + 625²) ≈
    // 894.5. From then on, one full rect in the brush replaces the backdrop-plus-circle pair.
    val maxRadius = 894f * unitPx
    when {
        radius >= maxRadius -> drawRect(brush)
        else -> {
            drawRect(PayFirstBackdrop)
            if (radius > 0f) {
                drawCircle(brush, radius = radius, center = Offset(COIN_CENTER_X * unitPx, COIN_CENTER_Y * unitPx))
            }
        }
    }
}

/**
 * Each coin i reads its own delay, fall time, x, drift, size and spin range from fx, for indices
 * below fx.rainCount.
 */
internal fun DrawScope.drawRain(
    fx: PayFirstEffects,
    coin: ImageBitmap,
    unitPx: Float,
    time: Float,
    alpha: Float,
) {
    if (alpha <= 0f) return
    val from = -140f
    val to = 940f
    for (i in 0 until fx.rainCount) {
        // Example: delay 100 and fall 1200 at time 1560 give absolute = 600, so p = RainFall(0.5).
        // Coins not yet started or already finished are skipped.
        val absolute = time - PAY_FIRST_KICKER_START - fx.rainDelay[i]
        val fall = fx.rainFall[i]
        if (absolute < 0f || absolute > fall) continue
        val p = RainFall.transform(absolute / fall)
        val centerX = lerp(fx.rainX[i], fx.rainX[i] + fx.rainDrift[i], p)
        // Sizes never drop below 2 px. Integer halving keeps the destination rectangle centred on
        // the translated origin.
        val size = max(2, (fx.rainSize[i] * unitPx).roundToInt())
        val half = size / 2
        // y runs from −140, above the frame, to 940, below its 800 height. Translating first and
        // rotating about the origin spins each coin about its own centre.
        translate(centerX * unitPx, lerp(from, to, p) * unitPx) {
            rotate(lerp(fx.rainTurnFrom[i], fx.rainTurnTo[i], p), Offset.Zero) {
                drawImage(
                    image = coin,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(coin.width, coin.height),
                    dstOffset = IntOffset(-half, -half),
                    dstSize = IntSize(size, size),
                    alpha = alpha,
                    filterQuality = FilterQuality.Medium,
                )
            }
        }
    }
}

/** Sector fan around the origin: 24 wedges of 7.5° with 7.5° gaps. */
internal fun raysPath(unitPx: Float): Path {
    val radius = unitPx * 820f
    // π/24 is 7.5°. Each wedge starts at a multiple of 15°, so the 24 wedges and their gaps fill
    // 360°.
    val step = (PI / 24.0).toFloat()
    val wedge = step
    val path = Path()
    for (k in 0 until 24) {
        val start = step * 2f * k
        path.apply {
            moveTo(0f, 0f)
            lineTo(radius * cos(start), radius * sin(start))
            lineTo(radius * cos(start + wedge), radius * sin(start + wedge))
            close()
        }
    }
    return path
}

/** Faint white radial falloff centred on the origin. */
internal fun raysBrush(unitPx: Float): Brush = Brush.radialGradient(
    colors = listOf(
        Color.White.copy(alpha = 0.075f),
        Color.White.copy(alpha = 0f),
    ),
    center = Offset.Zero,
    radius = 764f * unitPx,
)

internal fun DrawScope.drawRays(
    fx: PayFirstEffects,
    path: Path,
    brush: Brush,
    unitPx: Float,
    time: Float,
    alpha: Float,
) {
    // The path and brush are built around the origin, so they are moved to the coin centre below.
    if (!fx.hasRays || alpha <= 0f) return
    val intro = ExpoOut.transform(progress(time, PAY_FIRST_KICKER_START, 700f))
    if (intro <= 0f) return
    // The intro completes at 1560 ms, before IDLE_START, so the angle is already 8° when idle
    // rotation takes over, with no jump.
    val angle = if (time < IDLE_START) {
        8f * intro
    } else {
        8f + (time - IDLE_START) * 360f / RAYS_TURN_MILLIS
    }
    translate(COIN_CENTER_X * unitPx, COIN_CENTER_Y * unitPx) {
        val scale = lerp(0.60f, 1f, intro)
        scale(scale, scale, pivot = Offset.Zero) {
            rotate(angle, Offset.Zero) {
                drawPath(path, brush, alpha = fx.raysAlpha * intro * alpha)
            }
        }
    }
}

/**
 * Expanding, fading stroke rings plus dot sparkles flying radially out from the coin centre;
 * the layout comes from PayFirstEffects.
 */
internal fun DrawScope.drawBurst(fx: PayFirstEffects, unitPx: Float, time: Float, alpha: Float) {
    val absolute = time - PAY_FIRST_KICKER_START
    if (absolute < 0f || alpha <= 0f) return
    val cx = COIN_CENTER_X * unitPx
    val cy = COIN_CENTER_Y * unitPx
    // The ring scale grows with level: level 4 gives 2.20 + 0.6 = 2.80, so a ring grows from 0.6 ×
    // 122 ≈ 73 to about 342 units.
    val ringScale = 2.20f + 0.15f * fx.level

    for (w in 0 until fx.waves) {
        // Rings start 140 ms apart and each lasts 780 ms. With three waves, the last ring ends 280
        // + 780 = 1060 ms after the kicker.
        val p = (absolute - w * 140f) / 780f
        if (p < 0f || p > 1f) continue
        val eased = QuartOut.transform(p)
        val scale = lerp(0.60f, ringScale, eased)
        drawCircle(
            color = Color.White,
            radius = scale * 122f * unitPx,
            center = Offset(cx, cy),
            alpha = lerp(0.75f, 0f, eased) * 0.85f * alpha,
            style = Stroke(width = 6f * scale * unitPx),
        )
    }

    for (s in 0 until fx.sparkles) {
        // absolute is already known to be at least 0, so only the upper end needs a check. The
        // angle is in radians for cos and sin.
        val p = absolute / fx.sparkleMillis[s]
        if (p > 1f) continue
        val eased = QuartOut.transform(p)
        val distance = fx.sparkleDistance[s] * eased * unitPx
        // Every third sparkle is a small 10-unit white dot; the others are 16-unit PayFirstYellow
        // dots. All of them shrink to 20% as they fly.
        val stone = if (s % 3 == 0) Color.White else PayFirstYellow
        val diameter = (if (s % 3 == 0) 10f else 16f) * lerp(1f, 0.20f, eased) * unitPx
        drawCircle(
            stone,
            radius = diameter / 2f,
            center = Offset(cx + distance * cos(fx.sparkleAngle[s]), cy + distance * sin(fx.sparkleAngle[s])),
            alpha = alpha * (1f - eased),
        )
    }
}

/** Flash ramp: 0 → .38 over the first 18 %, then back down to 0 by the end. */
internal fun flashAlpha(fx: PayFirstEffects, time: Float): Float {
    if (!fx.hasFlash) return 0f
    val p = progress(time, PAY_FIRST_KICKER_START, FLASH_MILLIS)
    if (p <= 0f || p >= 1f) return 0f
    // The peak is about 101 ms after the kicker. Example: at 910 ms p ≈ 0.089, giving about 0.19.
    return if (p < 0.18f) FLASH_ALPHA * p / 0.18f else FLASH_ALPHA * (1f - p) / 0.82f
}

/** Skewed translucent-white band slashed over a shape; `SrcAtop` confines it to its mask. */
internal fun CacheDrawScope.shineDraw(
    phase: () -> Float,
    bandFraction: Float,
    fromX: Float,
    toX: Float,
    overhang: Float,
    skewDegrees: Float,
    peakAlpha: Float,
    atop: Boolean,
): DrawResult {
    // Everything up to onDrawWithContent is cached with the size. Only the translation depends on
    // phase, which is read inside the draw block, so a moving phase redraws without rebuilding the
    // path or brush.
    val w = size.width
    val h = size.height
    val band = w * bandFraction
    val skew = tan(Math.toRadians(skewDegrees.toDouble())).toFloat()
    val top = -overhang * h
    val bottom = h * (1f + overhang)
    // Skew around the vertical centre of the shape.
    val mid = h / 2f
    // Skewing about mid keeps the band's middle unshifted. Example: skew 20°, h 100 and overhang
    // 0.2 give top −20, bottom 120, topX ≈ −25.5 and bottomX ≈ 25.5.
    val topX = (top - mid) * skew
    val bottomX = skew * (bottom - mid)
    val highlight = Path().apply {
        moveTo(topX, top)
        lineTo(topX + band, top)
        lineTo(band + bottomX, bottom)
        lineTo(bottomX, bottom)
        close()
    }
    // The gradient spans the unskewed band width, transparent at both edges and brightest in the
    // middle.
    val glare = Brush.horizontalGradient(
        0f to Color.White.copy(alpha = 0f),
        0.5f to Color.White.copy(alpha = peakAlpha),
        1f to Color.White.copy(alpha = 0f),
        startX = 0f,
        endX = band,
    )
    return onDrawWithContent {
        drawContent()
        val p = phase()
        if (p >= 0f) {
            // fromX and toX are fractions of the width, and a negative phase such as −1 skips the
            // band entirely.
            translate(lerp(fromX, toX, p) * w, 0f) {
                drawPath(
                    highlight,
                    glare,
                    blendMode = if (atop) BlendMode.SrcAtop else BlendMode.SrcOver,
                )
            }
        }
    }
}

/**
 * The fraction is not clamped, so values outside 0..1 extrapolate.
 */
private fun lerp(from: Float, to: Float, fraction: Float): Float = from + (to - from) * fraction

/**
 * Same value as IDLE_START, so the entry ends exactly when the idle motions begin.
 */
internal const val PAY_FIRST_ENTRY_MILLIS = 2_060L
