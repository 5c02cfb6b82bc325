/*
 * Lays out a full-screen white page with a QR panel, a phone-number entry panel and an optional
 * coin strip on top, plus an animated card and pulsing rings laid over the page body. All
 * phone-entry state comes from the caller and every user action goes back through a callback, so
 * the only state kept here is animation state. The nexus flag decides which side each panel sits
 * on, along with several sizes and offsets. CardPulse runs two separate endless loops, a per-frame
 * clock for the rings and a fade, rotate and slide cycle for the card; both run only while
 * animated is true.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.dialogs.PhoneFeedback
import com.lorrerio.restlibrary.ui.theme.nunito

import kotlin.math.PI
import kotlin.math.cos

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The ring phase offsets come from these two values: with 3 rings over 8000 ms, ring i starts
 * 8000*i/3 ms after ring 0, which gives 0, 2666 and 5333 ms under Long integer division.
 */
private const val PULSE_COUNT = 3
private const val PULSE_DURATION_MS = 8000L
/**
 * Only the hue is fixed here; each ring's alpha is replaced as it grows.
 */
private val PulseColor = Color(0xFFF58220)

// Curva coseno: lenta all'inizio e alla fine, veloce a metà.
private val AccelerateDecelerate = Easing { fraction ->
    (cos((fraction + 1f) * PI) / 2.0 + 0.5).toFloat()
}

@Composable
internal fun PrizeQrCodePage(
    nexus: Boolean,
    qrCode: ImageBitmap?,
    phoneText: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    saveVisible: Boolean,
    consent: AnnotatedString,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onPrefixClick: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    /** Attiva il pulsar e l'animazione della tessera. */
    animated: Boolean = true,
    progress: @Composable () -> Unit = {},
    payFirstCoins: Int? = null,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // A non-null payFirstCoins both shows the strip and passes compact = true to both phone
        // panels, because the strip takes height from the body below it.
        if (payFirstCoins != null) {
            PayFirstCoinsStrip(payFirstCoins)
        }
        // Corpo pagina: occupa tutta l'altezza rimasta sotto la striscia monete.
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            // Tessera e pulsar non devono uscire dal corpo pagina.
            .clipToBounds(),
        ) {
        Row(modifier = Modifier.fillMaxSize()) {
            // Su Sunmi la zona telefono sta a sinistra del QR, su Nexus a destra.
            if (!nexus) {
                // With nexus false the phone panel comes first, and its weight of 1.2 against the
                // QR panel's 1 gives it 1.2/2.2, about 55% of the row width.
                PhonePanel(1.2f, phoneText, feedback, prefix, ghostItalian, saveVisible, consent,
                    onDigit, onDelete, onSave, onPrefixClick, compact = payFirstCoins != null)
            }
            // The padding goes on the side that faces the phone panel: 38dp at the start when
            // nexus is true, 52dp at the end otherwise.
            QrPanel(nexus, qrCode, onExit, progress,
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = if (nexus) 38.dp else 0.dp, end = if (nexus) 0.dp else 52.dp))
            if (nexus) {
                // Here both weights are 1, so the phone panel and the QR panel each take half the
                // width.
                PhonePanel(1.0f, phoneText, feedback, prefix, ghostItalian, saveVisible, consent,
                    onDigit, onDelete, onSave, onPrefixClick, compact = payFirstCoins != null)
            }
        }
        // Tessera + pulsar sopra la divisoria QR/telefono, fuori dalla zona telefono.
            CardPulse(nexus, animated)
        }
    }
}

/**
 * Zona telefonica: tastierino del telefono e testo del consenso, centrati in verticale.
 */
@Composable
private fun RowScope.PhonePanel(
    weight: Float,
    phoneText: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    saveVisible: Boolean,
    consent: AnnotatedString,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onPrefixClick: () -> Unit,
    compact: Boolean,
) {
    // Arrangement.Center centres the keypad and the consent text together as one block, so a
    // taller keypad in non-compact mode pushes both away from the middle equally.
    Column(
        modifier = Modifier
            .weight(weight)
            .fillMaxHeight()
            .background(Color.White)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PhoneCard(
            phoneText,
            feedback,
            prefix,
            ghostItalian,
            saveVisible,
            onDigit,
            onDelete,
            onSave,
            onPrefixClick,
            compact = compact,
        )
        // With fillMaxWidth, TextAlign.Center centres each wrapped line of the consent within the
        // whole panel width.
        Text(
            text = consent,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = Color(0xFF636363),
                fontSize = 12.sp,
                fontFamily = nunito,
                textAlign = TextAlign.Center,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
                lineBreak = ConsentLineBreak,
            ),
        )
    }
}

/** Pannello QR: QR + sottotitolo + pulsante di uscita. */
@Composable
private fun QrPanel(
    nexus: Boolean,
    qrCode: ImageBitmap?,
    onExit: () -> Unit,
    progress: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 260dp box is laid out even while qrCode is null, so the subtitle does not move
            // when the bitmap arrives; FillBounds stretches any bitmap to exactly 260 by 260
            // without keeping its aspect ratio.
            Box(modifier = Modifier.padding(vertical = 16.dp).size(260.dp)) {
                // Finché il QR non è disponibile il riquadro resta vuoto.
                if (qrCode != null) {
                    Image(
                        bitmap = qrCode,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
            Text(
                text = stringResource(if (nexus) R.string.qr_subtitle_nexus else R.string.qr_subtitle),
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = nunito,
                    textAlign = TextAlign.Center,
                    platformStyle = PlatformTextStyle(includeFontPadding = true),
                ),
            )
        }
        // Fuori dal Column → ancorato al fondo del pannello: centrato su Nexus,
        // allineato al bordo su Sunmi.
        ExitButton(
            height = if (nexus) 55.dp else 50.dp,
            onExit = onExit,
            progress = progress,
            modifier = Modifier
                .align(if (nexus) Alignment.BottomCenter else Alignment.BottomEnd)
                .padding(
                    end = if (nexus) 0.dp else 2.dp,
                    bottom = 16.dp,
                ),
        )
    }
}

/** Bottone bianco a capsula con ombra morbida e testo scuro semitrasparente.
 *  Il contenuto `progress` è disegnato dietro al testo, su tutta l'area del bottone. */
@Composable
private fun ExitButton(
    height: Dp,
    onExit: () -> Unit,
    progress: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(25.dp)
    // Modifier order matters here: shadow comes before clip so the shadow is not cut away, and
    // clip comes before background and clickable so the fill and the ripple follow the capsule.
    // With 25dp corners, a 50dp height gives fully round ends.
    Box(
        modifier = modifier
            .shadow(3.dp, shape)
            .clip(shape)
            .background(Color.White)
            .width(230.dp)
            .height(height)
            .clickable(onClick = onExit),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn first, so it sits under the label, and fillMaxSize lets the progress content span
        // the whole button.
        Box(modifier = Modifier.fillMaxSize()) { progress() }
        Text(
            text = stringResource(R.string.main_back),
            style = TextStyle(
                color = Color(0xB3000000),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = nunito,
                textAlign = TextAlign.Center,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/** Pulsar + tessera animata + freccia, ancorati al lato del pannello QR
 *  (a sinistra su Nexus, a destra su Sunmi). */
@Composable
private fun BoxScope.CardPulse(nexus: Boolean, animated: Boolean) {
    // Every card, ring and arrow offset below is derived from pulseSize and cardWidth, so changing
    // either one moves the others.
    val pulseSize = 256.dp
    val cardWidth = 200.dp
    val cardImg = painterResource(R.drawable.pass_card)
    val arrowImg = painterResource(R.drawable.arrow)
    val density = LocalDensity.current
    // Altezza della tessera dalle proporzioni dell'immagine.
    val cardHeight = cardWidth * (cardImg.intrinsicSize.height / cardImg.intrinsicSize.width)
    val arrowHeight = with(density) { arrowImg.intrinsicSize.height.toDp() }
    // outward is the sign that pushes elements past the chosen edge: -1 (left) with CenterStart,
    // +1 (right) with CenterEnd.
    val side = if (nexus) Alignment.CenterStart else Alignment.CenterEnd
    val outward = if (nexus) -1f else 1f

    // Tempo trascorso (ns) dal primo frame, usato per disegnare il pulsar.
    val clock = remember { mutableLongStateOf(0L) }
    // The clock advances only in animated mode. If animated turns false this effect leaves
    // composition and is cancelled; when it turns true again, the effect restarts with a fresh
    // start time and the rings begin again from the centre.
    if (animated) {
        LaunchedEffect(Unit) {
            // Taking the first frame's time as the origin makes the elapsed time start at 0,
            // whatever the absolute value of the frame clock.
            val start = withFrameNanos { it }
            while (true) {
                // The clock is written once per frame and read only inside drawBehind, so each
                // update triggers a redraw rather than a recomposition.
                clock.longValue = withFrameNanos { it } - start
            }
        }
    }

    // half is both the largest ring radius and the distance every element is shifted outward.
    val half = pulseSize / 2f
    // The box is aligned to the chosen side and then shifted by half outward, so its centre lands
    // exactly on the parent's start or end edge; the clipToBounds on the body Box cuts off
    // whatever extends past that edge.
    Box(
        modifier = Modifier
            .align(side)
            .offset(x = half * outward)
            .size(pulseSize)
            .drawBehind {
                // When animated is false no rings are drawn at all.
                if (!animated) return@drawBehind
                val elapsedMs = clock.longValue / 1_000_000L
                // PULSE_COUNT cerchi sfasati che crescono dal centro e svaniscono.
                for (i in 0 until PULSE_COUNT) {
                    // Ring i lags ring 0 by a third of a period per step; at elapsedMs 4000, ring
                    // 0 has t 4000, ring 1 has t 1334 and ring 2 has t -1333.
                    val t = elapsedMs - i * PULSE_DURATION_MS / PULSE_COUNT
                    // A negative t means that ring's start time has not come yet, so right after
                    // start only ring 0 shows and the other rings join one at a time.
                    if (t >= 0L) {
                        // fraction repeats from 0 to 1 every 8000 ms. For example, t 4000 gives
                        // 0.5, a ring at half the maximum radius and half opacity. Near 1 the ring
                        // is full size and almost transparent, then it restarts at radius 0.
                        val fraction = (t % PULSE_DURATION_MS) / PULSE_DURATION_MS.toFloat()
                        // The radius is at most half the smaller side, so the largest ring just
                        // touches the edges of the 256dp box.
                        drawCircle(
                            color = PulseColor.copy(alpha = 1f - fraction),
                            radius = size.minDimension / 2f * fraction,
                            center = Offset(size.width / 2f, size.height / 2f),
                        )
                    }
                }
            },
    )

    // In animated mode alpha starts at 0 so the first cycle fades in. In static mode the card
    // shows at once, tilted 10 degrees, not flipped and not slid, because no loop ever changes
    // those values.
    val cardAlpha = remember { Animatable(if (animated) 0f else 1f) }
    val cardRotation = remember { Animatable(10f) }
    val cardRotationY = remember { Animatable(0f) }
    val cardSlide = remember { Animatable(0f) }
    if (animated) {
        // Ciclo della tessera: comparsa, pausa, animazione, poi ritorno allo stato iniziale.
        LaunchedEffect(Unit) {
            // One cycle lasts about 800 + 100 + 1300 = 2200 ms and repeats until the effect is
            // cancelled.
            while (true) {
                cardAlpha.animateTo(1f, tween(800))
                delay(100)
                // coroutineScope waits for both launched rotations and for its own body. The slide
                // runs alongside the rotations, and the 300 ms fade starts only after the 1000 ms
                // slide ends, so the whole block takes about 1300 ms.
                coroutineScope {
                    // With the cosine easing, progress is 0 at the start, about 0.15 at a quarter
                    // of the time, 0.5 at half and 1 at the end, so the tilt eases out slowly at
                    // both ends.
                    launch { cardRotation.animateTo(0f, tween(500, easing = AccelerateDecelerate)) }
                    launch {
                        // The card makes a half turn about its vertical axis, turning the opposite
                        // way on each side.
                        cardRotationY.animateTo(
                            if (nexus) -180f else 180f,
                            tween(1000, easing = AccelerateDecelerate),
                        )
                    }
                    cardSlide.animateTo(0.75f, tween(1000, easing = AccelerateDecelerate))
                    cardAlpha.animateTo(0f, tween(300))
                }
                // These snaps run only after alpha has reached 0, so the jump back to the starting
                // pose is never visible before the next fade-in.
                cardRotation.snapTo(10f)
                cardRotationY.snapTo(0f)
                cardSlide.snapTo(0f)
            }
        }
    } else {
        // In static mode the card goes back to its resting pose, even after an interrupted cycle.
        LaunchedEffect(Unit) {
            cardAlpha.snapTo(1f)
            cardRotation.snapTo(10f)
            cardRotationY.snapTo(0f)
            cardSlide.snapTo(0f)
        }
    }

    // The vertical offset -(half + cardHeight/2) puts the card's bottom edge on the top of the
    // ring box, and the horizontal offset of cardWidth/2 centres the card on the same edge as the
    // rings.
    Image(
        painter = cardImg,
        contentDescription = null,
        modifier = Modifier
            .align(side)
            .offset(x = (cardWidth / 2f) * outward, y = -(half + cardHeight / 2f))
            .width(cardWidth)
            .height(cardHeight)
            .graphicsLayer {
                alpha = cardAlpha.value
                // Here size is the layer's size in pixels, so a slide of 0.75 moves the card down
                // by three quarters of its own height, toward the rings.
                translationY = cardSlide.value * size.height
                rotationZ = cardRotation.value
                rotationY = cardRotationY.value
            },
    )

    // With no size modifier the arrow keeps its intrinsic size. The offset half - 58dp +
    // arrowHeight/2 puts its top edge 70dp below the vertical centre, which is 58dp above the
    // bottom of the ring box.
    Image(
        painter = arrowImg,
        contentDescription = null,
        modifier = Modifier
            .align(side)
            .offset(x = if (nexus) 20.dp else (-25).dp, y = half - 58.dp + arrowHeight / 2f)
            // Su Nexus la freccia è specchiata orizzontalmente.
            .graphicsLayer { scaleX = if (nexus) -1f else 1f },
    )
}
