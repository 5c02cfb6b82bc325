/*
 * Renders the full-screen pay-first offer: a background with coin rain, light rays, a flipping
 * coin inside a countdown ring, a burst, the coin count with two choice buttons, an optional
 * flash, and a goodbye screen after a losing exit. PayFirstPage owns the clock and turns frame
 * times into milliseconds since entry, plus milliseconds since exit. PayFirstScene reads that time
 * through `() -> Float` providers inside graphicsLayer and Canvas blocks, so animation mostly
 * redraws without recomposing. Every position and size is in units of a 1280×720 frame and is
 * multiplied by `u` or `unitPx`.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.RollingText
import com.lorrerio.restlibrary.ui.theme.nunito
import kotlin.math.ceil

/** Secondi residui sotto cui la pagina è urgente: l'anello diventa arancione. */
const val PAY_FIRST_URGENT_SECONDS = 3

/**
 * The three radial-gradient stops of the background, from the centre outwards. BackgroundMiddle is
 * also the glow colour of all frame text.
 */
private val BackgroundCenter = Color(0xFF2B8FDF)
private val BackgroundMiddle = Color(0xFF167AC9)
private val BackgroundEdge = Color(0xFF0F66AD)

/**
 * Face and lower edge colours of the lose button.
 */
private val LoseFace = Color(0xFF0E4672)
private val LoseEdge = Color(0xFF0A3557)

/**
 * Schermata del paga-prima, disegnata in unità 1280×720 scalate con `payFirstFrameUnit()`.
 *
 * [onEntryStarted] scatta al primo frame dell'entrata, e [exit] pilota l'uscita finale.
 */
@Composable
internal fun PayFirstPage(
    coins: Int,
    welcomeCoins: Int?,
    level: Int,
    remaining: () -> Float,
    urgent: Boolean,
    exit: PayFirstExit,
    animated: Boolean,
    onCollect: () -> Unit,
    onLose: () -> Unit,
    modifier: Modifier = Modifier,
    seed: Long = 1,
    onEntryStarted: () -> Unit = {},
) {
    // Remembered mutable holder shared by the frame loop and the exit effect, so ticking it
    // triggers no recomposition.
    val clock = remember { PayFirstClock() }
    if (animated) {
        // Wrapping the callback lets the effect, keyed on Unit and never restarted, always invoke
        // the latest onEntryStarted.
        val startedState = rememberUpdatedState(onEntryStarted)
        LaunchedEffect(Unit) {
            // -1 marks that no frame has been seen yet; frame times are positive, so the first
            // frame always replaces it.
            var start = -1L
            while (true) {
                withFrameNanos { now ->
                    // Primo frame = istante zero dell'entrata.
                    if (start < 0) {
                        start = now
                        startedState.value.invoke()
                    }
                    // Elapsed entry time in milliseconds. For example, 0.5 s after the first frame
                    // the difference is 500_000_000 ns, which gives 500f.
                    clock.millis = (now - start) / 1_000_000f
                }
            }
        }
        LaunchedEffect(exit) {
            // Only the first non-NONE exit is timestamped. A later change of exit keeps the
            // original start, because exitStart is no longer negative.
            if (exit != PayFirstExit.NONE && clock.exitStart < 0f) {
                clock.exitStart = clock.millis
            }
        }
    }
    // Senza animazione la scena resta ferma alla posa di 2060ms.
    val nowMillis: () -> Float = if (animated) ({ clock.millis }) else ({ IDLE_START })
    val exitMillis: () -> Float = when {
        animated -> ({ clock.exitMillis })
        // The static LOSE pose sits 1000 ms into the exit, beyond the 600 ms threshold, so the
        // goodbye screen is shown. Every other static exit stays at 0.
        exit == PayFirstExit.LOSE -> ({ STATIC_GOODBYE_MILLIS })
        else -> ({ 0f })
    }
    PayFirstScene(
        coins = coins,
        welcomeCoins = welcomeCoins,
        level = level,
        remaining = remaining,
        urgent = urgent,
        exit = exit,
        time = nowMillis,
        exitTime = exitMillis,
        rollDigits = animated,
        rain = animated,
        seed = seed,
        onCollect = onCollect,
        onLose = onLose,
        modifier = modifier,
    )
}

/**
 * Il corpo della scena, con il tempo fornito dall'esterno. I provider `() -> Float` vengono letti
 * durante il disegno, così l'orologio a frame-rate ridisegna senza ricomporre.
 */
@Composable
internal fun PayFirstScene(
    coins: Int,
    welcomeCoins: Int?,
    level: Int,
    remaining: () -> Float,
    urgent: Boolean,
    exit: PayFirstExit,
    time: () -> Float,
    exitTime: () -> Float,
    rollDigits: Boolean,
    rain: Boolean,
    seed: Long,
    onCollect: () -> Unit,
    onLose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `u` is one frame unit as Dp, and unitPx is the same length in pixels, used inside draw
    // scopes.
    val u = payFirstFrameUnit()
    val unitPx = with(LocalDensity.current) { u.toPx() }
    // Level is clamped to 0..4 before building effects. A level of 7, for example, builds the same
    // effects as level 4.
    val effects = remember(level, seed, rain) {
        PayFirstEffects(level.coerceIn(0, 4), seed, rain)
    }
    // Bitmap used by drawRain, sized to 104 frame units.
    val coin = rememberRainCoin(unitPx)

    // Tutto in unità 1280×720: unitPx è la misura in px di un'unità.
    val backgroundBrush = remember(unitPx) {
        // The gradient centre sits at (640, 280) units, above the frame centre. At unitPx = 1.5 it
        // lands at (960, 420) px with a radius of 1650 px.
        Brush.radialGradient(
            0f to BackgroundCenter,
            0.55f to BackgroundMiddle,
            1f to BackgroundEdge,
            center = Offset(640f * unitPx, 280f * unitPx),
            radius = 1100f * unitPx,
        )
    }
    val rayPath = remember(unitPx) { raysPath(unitPx) }
    val rayBrush = remember(unitPx) { raysBrush(unitPx) }

    // Tempi di disegno fermati a soglie fisse: oltre la soglia l'effetto non cambia più.
    // I raggi usano invece raysTime.
    val freezeBackground = remember(time) { derivedStateOf(structuralEqualityPolicy()) { minOf(time(), RAIN_END_MILLIS) } }
    val freezeRays = remember(time) { derivedStateOf(structuralEqualityPolicy()) { raysTime(time()) } }
    val freezeEffects = remember(time) { derivedStateOf(structuralEqualityPolicy()) { minOf(time(), BURST_END_MILLIS) } }
    val freezeFlash = remember(time) { derivedStateOf(structuralEqualityPolicy()) { minOf(time(), FLASH_END_MILLIS) } }

    // Child order is z-order: background and rain, rays, coin and ring, burst, offer, flash, then
    // goodbye on top. finalFade fades the whole stack.
    Box(modifier.fillMaxSize().graphicsLayer { alpha = finalFade(exit, exitTime) }) {
        // Rain shares the background's frozen time but fades with the exit through exitFade.
        Canvas(Modifier.fillMaxSize()) {
            drawPayFirstBackground(backgroundBrush, unitPx, freezeBackground.value)
            drawRain(effects, coin, unitPx, freezeBackground.value, exitFade(exit, exitTime))
        }
        // A separate Canvas, so the rays invalidate on their own raysTime without redrawing the
        // background.
        Canvas(Modifier.fillMaxSize()) {
            drawRays(effects, rayPath, rayBrush, unitPx, freezeRays.value, exitFade(exit, exitTime))
        }

        // Moneta con l'anello del tempo residuo, arancione quando urgente.
        AtTop(u, 32f) { CoinWithRing(u, unitPx, remaining, urgent, exit, time, exitTime) }

        // The burst is drawn above the coin but below the offer text and buttons.
        Canvas(Modifier.fillMaxSize()) {
            drawBurst(effects, unitPx, freezeEffects.value, exitFade(exit, exitTime))
        }

        // Uscita applicata all'intero blocco dell'offerta.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = exitFade(exit, exitTime) }) {
            // Offer gets the raw time provider because each child applies its own entry delay.
            Offer(
                u = u, unitPx = unitPx, coins = coins, welcomeCoins = welcomeCoins,
                level = level, rollDigits = rollDigits, time = time, exitTime = exitTime,
                onCollect = onCollect, onLose = onLose,
            )
        }

        // Only levels whose effects have a flash add the white overlay. The alpha-zero check skips
        // the draw once the flash has faded out.
        if (effects.hasFlash) {
            Canvas(Modifier.fillMaxSize()) {
                val alpha = flashAlpha(effects, freezeFlash.value)
                if (alpha > 0f) drawRect(Color.White, alpha = alpha)
            }
        }

        // La schermata d'addio appare 600ms dopo l'inizio dell'uscita per sconfitta.
        val showGoodbye = remember(exit, exitTime) {
            // Keyed on exit as well, so switching exit kind rebuilds the condition. The default
            // policy only notifies when the Boolean flips.
            derivedStateOf { exit == PayFirstExit.LOSE && exitTime() >= PAY_FIRST_GOODBYE_AT }
        }
        if (showGoodbye.value) Goodbye(u, unitPx, exitTime)
    }
}

// ── icona pioggia ──

/** Bitmap della moneta per la pioggia, ridimensionata una volta al lato in px. */
@Composable
private fun rememberRainCoin(unitPx: Float): ImageBitmap {
    val resources = LocalContext.current.resources
    // Rounded up and floored at 8 px. At unitPx = 1.5 this gives ceil(156) = 156 px; at unitPx =
    // 0.05 it gives 8 px.
    val sizePx = ceil(RAIN_COIN_FRAME_SIZE * unitPx).toInt().coerceAtLeast(8)
    // Decoding and scaling run again only when the pixel size changes, not on every recomposition.
    return remember(sizePx) {
        val source = BitmapFactory.decodeResource(resources, R.drawable.coin)
        Bitmap.createScaledBitmap(source, sizePx, sizePx, true).asImageBitmap()
    }
}

// ── helper stile (in unità frame via u) ──

/** Stile testo centrato, con dimensioni in unità frame e senza font padding. */
@Composable
private fun frameStyle(
    u: Dp,
    fontUnits: Float,
    weight: FontWeight,
    color: Color = Color.White,
    lineUnits: Float = fontUnits * 1.25f,
): TextStyle =
    TextStyle(
        color = color,
        fontSize = payFirstFrameSp(u, fontUnits),
        fontWeight = weight,
        fontFamily = nunito,
        lineHeight = payFirstFrameSp(u, lineUnits),
        textAlign = TextAlign.Center,
        shadow = glow(u),
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

/** Bagliore del testo, nel colore di mezzo dello sfondo. */
@Composable
private fun glow(u: Dp): Shadow {
    val density = LocalDensity.current
    // Zero offset with an 18-unit blur radius gives an even halo around the glyphs instead of a
    // drop shadow.
    return Shadow(BackgroundMiddle, Offset.Zero, with(density) { (u * 18f).toPx() })
}

/** Entrata: dissolvenza e salita dal basso a partire da [delay]. */
private fun Modifier.rise(unitPx: Float, time: () -> Float, delay: Float): Modifier =
    graphicsLayer {
        // Time is read in the layer block, so entry progress updates each frame without
        // recomposing the text.
        val p = riseProgress(time(), delay)
        alpha = p
        // At p = 0 the content is transparent and 26 units below its place; at p = 1 it is opaque
        // and in place.
        translationY = (1f - p) * 26f * unitPx
    }

/** Contenuto centrato in orizzontale, a [top] unità dal bordo alto. */
@Composable
private fun BoxScope.AtTop(
    u: Dp,
    top: Float,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The offset applies after TopCenter alignment, so `top` is measured from the frame's top
    // edge. fillMaxWidth plus TopCenter content keeps each line horizontally centred.
    Box(
        Modifier
            .align(Alignment.TopCenter)
            .offset(y = u * top)
            .fillMaxWidth()
            .then(modifier),
        contentAlignment = Alignment.TopCenter,
    ) { content() }
}

// ── il blocco centrato: unlocked → coins → welcome → scelta ──

@Composable
private fun BoxScope.Offer(
    u: Dp,
    unitPx: Float,
    coins: Int,
    welcomeCoins: Int?,
    level: Int,
    rollDigits: Boolean,
    time: () -> Float,
    exitTime: () -> Float,
    onCollect: () -> Unit,
    onLose: () -> Unit,
) {
    // Staggered entries: the title starts at 860 ms and the count at 920 ms, the same instant the
    // count switches to its real value.
    AtTop(u, 324f, Modifier.rise(unitPx, time, PAY_FIRST_KICKER_START)) {
        Text(stringResource(R.string.payfirst_unlocked), style = frameStyle(u, 42f, FontWeight.SemiBold))
    }
    AtTop(u, 345f, Modifier.rise(unitPx, time, PAY_FIRST_NUMBER_START)) {
        CoinsCount(u, coins, level, rollDigits, time)
    }
    // With a welcome line, it takes the 532-unit slot and the buttons move down from 600 to 640
    // units.
    val afterCount = if (welcomeCoins != null) {
        AtTop(u, 532f, Modifier.rise(unitPx, time, PAY_FIRST_WELCOME_START)) { WelcomeLine(u, welcomeCoins) }
        640f
    } else {
        600f
    }
    // The buttons' row has no rise modifier of its own; each button runs its own entry.
    AtTop(u, afterCount) {
        Row {
            // Lose has no exitTime, so it gets neither shine nor exit press. It enters 100 ms
            // after collect (1580 against 1480). Plurals use coins as the quantity.
            PayFirstButton(
                u = u, unitPx = unitPx,
                text = pluralStringResource(R.plurals.payfirst_lose, coins),
                face = LoseFace, edge = LoseEdge, textColor = Color.White,
                delayMillis = PAY_FIRST_LOSE_START, time = time, exitTime = null, onClick = onLose,
            )
            Spacer(Modifier.width(u * 28f))
            PayFirstButton(
                u = u, unitPx = unitPx,
                text = pluralStringResource(R.plurals.payfirst_collect, coins),
                face = PayFirstYellow, edge = PayFirstYellowEdge, textColor = PayFirstNavyText,
                delayMillis = PAY_FIRST_COLLECT_START, time = time, exitTime = exitTime, onClick = onCollect,
            )
        }
    }
}

// ── moneta e anello ──

@Composable
private fun CoinWithRing(
    u: Dp,
    unitPx: Float,
    remaining: () -> Float,
    urgent: Boolean,
    exit: PayFirstExit,
    time: () -> Float,
    exitTime: () -> Float,
) {
    // Shine phase derived from time. It is structurally compared, so the cached draw is only
    // invalidated when coinShine returns a new value.
    val shine = remember(time) { derivedStateOf(structuralEqualityPolicy()) { coinShine(time()) } }

    Box(Modifier.size(u * 286f), contentAlignment = Alignment.Center) {
        // Ring entry grows from 70% to 100% scale while fading in, and exitFade also multiplies
        // its alpha.
        Canvas(
            Modifier.fillMaxSize().graphicsLayer {
                val p = ringProgress(time())
                alpha = exitFade(exit, exitTime) * p
                scaleX = 0.7f + 0.3f * p
                scaleY = scaleX
            },
        ) {
            // Stroke width is 8 units. The arc box is shrunk by one stroke and offset by half a
            // stroke, so the stroke, centred on the path, stays inside the Canvas.
            val stroke = u.toPx() * 8f
            val arc = Size(size.width - stroke, size.height - stroke)
            drawArc(
                Color.White.copy(alpha = 0.3f), 0f, 360f, false, Offset(stroke / 2, stroke / 2), arc,
                style = Stroke(stroke),
            )
            // remaining is treated as a 0..1 fraction and drawn clockwise from 12 o'clock (-90°).
            // For example, 0.25 gives a 90° sweep to 3 o'clock, and values over 1 draw a full
            // circle.
            val sweep = remaining().coerceIn(0f, 1f) * 360f
            // With nothing left, only the 30% white track is drawn.
            if (sweep > 0f) {
                drawArc(
                    if (urgent) PayFirstOrange else PayFirstYellow, -90f, sweep, false,
                    Offset(stroke / 2, stroke / 2), arc, style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
        }
        // La moneta: lancio e galleggiamento in entrata, rotolamento e sollevamento in uscita.
        Image(
            painter = painterResource(R.drawable.coin),
            contentDescription = null,
            modifier = Modifier
                .size(u * 232f)
                .graphicsLayer {
                    // `t` drives entry motion (toss, float, squash) and `x` drives exit motion
                    // (roll, lift).
                    val t = time()
                    val x = exitTime()
                    // Da 860ms il lancio è finito: niente più rotazione né scala del lancio.
                    val flipped = t >= PAY_FIRST_LAND_MILLIS
                    // On exit, the coin rolls sideways and lifts. rollProgress and liftProgress
                    // receive the exit kind, so each exit picks its own motion.
                    val roll = rollProgress(exit, x)
                    val lift = liftProgress(exit, x)
                    // Lift raises the coin by up to 345 units, on top of the toss and float
                    // offsets.
                    translationY = (tossOffsetY(t) + floatOffsetY(t) - LIFT_DISTANCE * lift) * unitPx
                    // At roll = 1 the coin moves 1152 units right, about 1.9 turns (680°). From
                    // its 640-unit centre it lands near 1792, past the 1280-wide frame.
                    translationX = ROLL_OUT_DISTANCE * roll * unitPx
                    rotationX = if (flipped) 0f else tossRotationX(t) % 360f
                    rotationZ = roll * ROLL_OUT_TURN_DEGREES
                    // Salendo la moneta rimpicciolisce fino al 60%.
                    val baseScale = (if (flipped) 1f else tossScale(t)) * (1f - lift * 0.40f)
                    // Squash factors multiply the base scale on each axis independently.
                    scaleX = baseScale * squashX(t)
                    scaleY = baseScale * squashY(t)
                    // Camera distance scales with unitPx, so the flip perspective looks the same
                    // at any screen density.
                    cameraDistance = 900f * unitPx
                    // Offscreen compositing renders the coin and its shine into one layer before
                    // rotation, scale and alpha are applied.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
                .drawWithCache {
                    // The shine is read through a provider inside the cached draw, so a shine
                    // change only redraws.
                    shineDraw({ shine.value }, 0.34f, -0.578f, 1.5979999f, 0.1f, -18f, 0.8f, true)
                },
        )
    }
}

// ── il conteggio delle monete ──

@Composable
private fun CoinsCount(u: Dp, coins: Int, level: Int, rollDigits: Boolean, time: () -> Float) {
    val count = coins.toString()
    // The counter rolls only when animated and level ≥ 1. At level 0 it shows the real number at
    // once, with zero roll duration.
    val rolls = rollDigits && level >= 1

    // The number and the word share the 128-unit size and glow, so they line up on one row.
    val fontSize = payFirstFrameSp(u, 128f)
    val shadow = glow(u)
    // Da 920ms il conteggio mostra il valore vero.
    val popDone = remember(time) { derivedStateOf { time() >= PAY_FIRST_NUMBER_START } }

    Row(verticalAlignment = Alignment.CenterVertically) {
        RollingText(
            // Con il rullo si parte da 0 e a 920ms si passa al valore vero.
            text = if (rolls && !popDone.value) "0" else count,
            animationMillis = if (rolls) COUNT_MILLIS[level.coerceIn(0, 4)] else 0L,
            fontSize = fontSize,
            color = PayFirstYellow,
            shadow = shadow,
        )
        Spacer(Modifier.width(u * 39f))
        Text(
            text = pluralStringResource(R.plurals.payfirst_coins_word, coins),
            style = TextStyle(
                color = Color.White, fontSize = fontSize, fontWeight = FontWeight.ExtraBold,
                fontFamily = nunito, shadow = shadow, platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
        )
    }
}

// ── riga welcome: bianca con il conteggio in giallo ──

@Composable
private fun WelcomeLine(u: Dp, welcomeCoins: Int) {
    // The formatted count, for example "5 coins", is passed as the argument of the welcome plural,
    // so it appears verbatim inside the sentence.
    val count = pluralStringResource(R.plurals.payfirst_coins_count, welcomeCoins, welcomeCoins)
    val line = pluralStringResource(R.plurals.payfirst_welcome, welcomeCoins, count)
    val annotated = buildAnnotatedString {
        // The first occurrence of the count is turned yellow and bold. If a translation does not
        // contain it verbatim, the line is shown plain.
        val start = line.indexOf(count)
        if (start < 0) {
            append(line)
        } else {
            append(line.substring(0, start))
            withStyle(SpanStyle(color = PayFirstYellow, fontWeight = FontWeight.ExtraBold)) { append(count) }
            append(line.substring(start + count.length))
        }
    }
    Text(annotated, style = frameStyle(u, 29f, FontWeight.SemiBold))
}

// ── bottone bombato: guscio + faccia + rilievo + flex del 98% + lucentezza ──

@Composable
private fun PayFirstButton(
    u: Dp,
    unitPx: Float,
    text: String,
    face: Color,
    edge: Color,
    textColor: Color,
    delayMillis: Float,
    time: () -> Float,
    exitTime: (() -> Float)?,
    onClick: () -> Unit,
) {
    // The shell radius is 4 units larger than the face radius, matching the shell's extra height
    // so the bottom edge curves evenly.
    val shell = RoundedCornerShape(u * 58f)
    val faceShape = RoundedCornerShape(u * 54f)
    // Cliccabile dall'inizio della sua entrata.
    val clickable = remember(time) { derivedStateOf { time() >= delayMillis } }
    // Senza exitTime il bottone non ha lucentezza.
    val shine = remember(time) {
        // -1 is the value passed to shineDraw for buttons without exitTime.
        derivedStateOf(structuralEqualityPolicy()) {
        if (exitTime == null) {
            -1f
        } else {
            buttonShine(time())
        }
        }
    }

    // The shell is 116 units tall and the face is 108 and top-aligned, so 8 units of the darker
    // edge show beneath it.
    Box(
        Modifier
            .width(u * 380f).height(u * 116f)
            .graphicsLayer {
                // Entrata come rise, più l'affondo della pressione durante l'uscita.
                val t = time()
                val p = riseProgress(t, delayMillis)
                // Press depth follows exit time. Without exitTime it stays 0, so only the collect
                // button sinks on exit.
                val f = exitTime?.let { pressDepth(it()) } ?: 0f
                alpha = p
                // At full press (f = 1) the button sits 6 units lower and shrinks to 98%.
                translationY = (1f - p) * 26f * unitPx + 6f * unitPx * f
                scaleX = 1f - 0.02f * f
                scaleY = scaleX
            }
            .clickable(enabled = clickable.value, role = Role.Button, onClick = onClick),
    ) {
        // Guscio: il bordo scuro sotto la faccia, 8 unità più alto.
        Box(Modifier.fillMaxSize().background(edge, shape = shell))
        // Faccia: sopra al guscio, con la lucentezza disegnata sopra il colore.
        Box(
            Modifier
                .fillMaxWidth().height(u * 108f)
                .clip(faceShape)
                .background(face)
                .drawWithCache {
                    shineDraw(
                        { shine.value },
                        0.23684211f, -0.57894737f, 1.6315789f, 0.2f, -20f, 0.7f, false,
                    )
                },
            contentAlignment = Alignment.Center,
        ) { Text(text, style = frameStyle(u, 34f, FontWeight.ExtraBold, textColor).copy(shadow = null)) }
    }
}

// ── l'uscita: «arrivederci» che si fa avanti ──

@Composable
private fun BoxScope.Goodbye(u: Dp, unitPx: Float, exitTime: () -> Float) {
    Box(
        Modifier.fillMaxSize().graphicsLayer {
            // Goodbye only composes from 600 ms of exit onwards. goodbyeProgress then fades it in
            // while it rises 20 units into place.
            val p = goodbyeProgress(exitTime())
            alpha = p
            translationY = (1f - p) * 20f * unitPx
        },
    ) {
        // The title at 311 and the body at 432 occupy the vertical band of the offer beneath them.
        AtTop(u, 311f) {
            Text(stringResource(R.string.payfirst_goodbye_title), style = frameStyle(u, 90f, FontWeight.ExtraBold))
        }
        AtTop(u, 432f) {
            Text(stringResource(R.string.payfirst_goodbye_text), style = frameStyle(u, 35f, FontWeight.SemiBold))
        }
    }
}
