/*
 * Renders tablet feedback UI in Compose: a right-aligned column of feedback cards driven by a
 * TappFeedbackState, plus a pill-shaped snackbar and a Snackbar extension that hosts it. Each card
 * takes its colour and icon size from styleOf and its text, icon, visibility and dismissal from
 * its own state. A card enters with a staged scale bounce that restarts whenever its showCount
 * changes, and leaves by sliding upward unless instantExit is set. The BONUS card also gets a
 * looping light sweep. showAsPill hides the stock snackbar text and background, lays the Compose
 * pill over it and only then calls show.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.material.snackbar.Snackbar
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.ui.theme.nunito
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos

// curva con rimbalzo oltre il valore finale
private val OvershootEasing = Easing { fraction ->
    val t = fraction - 1f
    // With t = fraction - 1 the curve gives 0 at fraction 0 and 1 at fraction 1, but 1.125 at
    // fraction 0.5 (t = -0.5: 0.25 * 0.5 + 1), so values pass beyond the target mid-way.
    t * t * (t * 3f + 2f) + 1f
}

// accelera in partenza e rallenta in arrivo (mezzo periodo di coseno)
private val AccelerateDecelerateEasing = Easing { fraction ->
    (cos((fraction + 1.0) * PI) / 2.0 + 0.5).toFloat()
}

/**
 * Cartelle di feedback impilate in colonna e allineate a destra: una per ogni
 * [FeedbackCard], mostrata o nascosta secondo il relativo stato in [state].
 */
@Composable
fun TappFeedbackPage(
    state: TappFeedbackState,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    // con animate a false le cartelle appaiono in place, senza animazione di ingresso.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        // Cards stack top to bottom in enum declaration order, and every entry is always composed;
        // hidden ones simply have AnimatedVisibility render nothing.
        FeedbackCard.entries.forEach { card ->
            FeedbackCardView(card, state.card(card), animate)
        }
    }
}

/**
 * The when is exhaustive, so a new FeedbackCard entry will not compile until it gets a style here;
 * the number is the icon size in dp.
 */
private fun styleOf(card: FeedbackCard) = when (card) {
    FeedbackCard.COINS -> CardStyle(R.color.green_dark, 53, textInDp = false)
    FeedbackCard.BONUS -> CardStyle(R.color.blu_lorrerio_dark, 48, textInDp = false)
    FeedbackCard.SUBSCRIPTION -> CardStyle(R.color.blu_lorrerio_dark, 53, textInDp = false)
    FeedbackCard.FIRST_COINS,
    FeedbackCard.BIRTHDAY,
    -> CardStyle(R.color.green_welcome, 53, textInDp = true)
    FeedbackCard.WALLET,
    FeedbackCard.GIFTCARD,
    -> CardStyle(R.color.blu_lorrerio_wallet, 53, textInDp = true)
}

@Composable
private fun FeedbackCardView(card: FeedbackCard, state: FeedbackCardState, animate: Boolean) {
    val style = styleOf(card)
    // The same shape feeds both shadow and clip so the shadow follows the rounded outline of the
    // background.
    val shape = RoundedCornerShape(34.dp)

    // Entry is left to the scale animation inside, which is why the enter transition is None.
    AnimatedVisibility(
        visible = state.visible,
        enter = EnterTransition.None,
        exit = if (state.instantExit) {
            ExitTransition.None
        } else {
            // The offset is integer arithmetic on the content height: for 83 px it is -249 / 2 =
            // -124, so the card moves up one and a half times its own height and fully leaves its
            // slot.
            slideOutVertically(
                animationSpec = tween(1000, easing = AccelerateDecelerateEasing),
            ) { full -> -full * 3 / 2 }
        },
    ) {
        // animate=false: nessuna animazione di ingresso, le cartelle compaiono in place.
        val scale = remember { Animatable(if (animate) 0f else 1f) }
        // Keying the effect on showCount restarts the bounce each time the card is shown again,
        // even if it never became invisible in between.
        val showCount = state.showCount
        LaunchedEffect(showCount, animate) {
            // Returning early leaves scale at its initial 1, so the card is drawn at full size
            // straight away.
            if (!animate) return@LaunchedEffect
            // ingresso a rimbalzo: 0 -> 1.2 -> 0.7 -> 1, 150 ms per tappa
            scale.snapTo(0f)
            // The three stages take 450 ms in all; if showCount changes mid-run the effect is
            // cancelled and relaunched, and the snapTo above restarts it from zero.
            scale.animateTo(1.2f, tween(150, easing = OvershootEasing))
            scale.animateTo(0.7f, tween(150, easing = OvershootEasing))
            scale.animateTo(1f, tween(150, easing = OvershootEasing))
        }
        // The scale lives in graphicsLayer, so it changes drawing only; the card keeps its full
        // measured slot in the column while it grows and shrinks.
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                }
                .shadow(22.dp, shape)
                .clip(shape)
                .background(colorResource(style.background))
                // la cartella si chiude al tap
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = state::dismiss,
                ),
        ) {
            Row(
                modifier = Modifier.height(70.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon size comes from the style, so BONUS icons are 48 dp and all others 53 dp.
                Image(
                    painter = painterResource(state.iconRes),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 14.dp)
                        .size(style.iconSize.dp),
                )
                // Converting 23.dp to sp cancels the user font scale: with a font scale of 1.3,
                // 23.sp renders about 30 dp tall, while the dp path stays at 23 dp.
                val textSize = if (style.textInDp) {
                    with(LocalDensity.current) { 23.dp.toSp() }
                } else {
                    23.sp
                }
                BasicText(
                    text = state.text,
                    modifier = Modifier.padding(start = 24.dp, end = 38.dp),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = textSize,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = nunito,
                    ),
                )
            }
            // The shine is drawn after the row inside the clipped box, so it passes over icon and
            // text but never outside the rounded card.
            if (card == FeedbackCard.BONUS) {
                Shine(animate)
            }
        }
    }
}

/**
 * Sweeps a tilted, semi-transparent white stripe across the parent card: translationX is progress
 * times the card width in pixels, so at width 400 px and progress 0.5 the stripe sits 200 px from
 * the left edge. RepeatMode.Restart snaps it back to the left every 1500 ms. The 85 dp height
 * exceeds the 70 dp row so the stripe still covers the full height when rotated 20 degrees.
 */
@Composable
private fun BoxScope.Shine(animate: Boolean) {
    // Stays 0 until the first measurement, so on the first frame the stripe is at the left edge
    // whatever the progress.
    var cardWidth by remember { mutableIntStateOf(0) }
    val progress = remember { Animatable(0f) }
    LaunchedEffect(animate) {
        // Without animation progress stays 0 and the stripe rests still at the left edge of the
        // card.
        if (!animate) return@LaunchedEffect
        progress.animateTo(
            1f,
            infiniteRepeatable(tween(1500, easing = AccelerateDecelerateEasing), RepeatMode.Restart),
        )
    }
    Box(
        modifier = Modifier
            .matchParentSize()
            .onSizeChanged { cardWidth = it.width },
    ) {
        Spacer(
            modifier = Modifier
                .graphicsLayer {
                    translationX = progress.value * cardWidth
                    rotationZ = 20f
                }
                .width(30.dp)
                .height(85.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0x00FFFFFF),
                            Color(0xAAFFFFFF),
                            Color(0x00FFFFFF),
                        ),
                    ),
                ),
        )
    }
}

/**
 * Contenuto di snackbar a forma di pillola: sfondo grigio material, testo bianco e icona
 * opzionale che, con [spin], ruota su se stessa.
 */
@Composable
fun TappSnackbarContent(
    text: String,
    @DrawableRes iconRes: Int?,
    spin: Boolean,
    textSizeSp: Float = 22f,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // When isTvdpiOrLower is true, start and top padding grow, the text gets a fixed 60 dp height
    // and the icon grows from 40 to 60 dp.
    val accessibility = isTvdpiOrLower()
    val rotation = remember { Animatable(0f) }
    // con spin l'icona fa dieci giri completi: pausa di un secondo, poi un giro in 500 ms
    LaunchedEffect(spin) {
        if (!spin) return@LaunchedEffect
        // Ten cycles of a one-second pause plus a 500 ms turn last about fifteen seconds; if spin
        // turns false the effect is cancelled and the icon stops at its current angle.
        repeat(10) {
            delay(1000)
            // Reducing the angle modulo 360 before each turn keeps the value between 0 and 720
            // instead of growing to 3600, with no visible jump because 360 and 0 look the same.
            rotation.snapTo(rotation.value % 360f)
            rotation.animateTo(
                rotation.value + 360f,
                tween(500, easing = AccelerateDecelerateEasing),
            )
        }
    }
    // Filling the host and then wrapping unbounded lets the pill take its natural size anchored at
    // bottom centre, even when wider than the snackbar.
    Box(
        modifier = modifier
            .fillMaxSize()
            // pillola in basso al centro, senza i vincoli di dimensione del contenitore
            .wrapContentSize(Alignment.BottomCenter, unbounded = true),
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp, 8.dp))
                .background(colorResource(R.color.gray_material))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(
                    start = if (accessibility) 28.dp else 12.dp,
                    top = if (accessibility) 10.dp else 5.dp,
                    end = 12.dp,
                    bottom = 10.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accessible branch centres the text vertically in its 60 dp height; the other
            // branch only adds 12 dp horizontal padding.
            BasicText(
                text = text,
                modifier = Modifier
                    .then(if (accessibility) Modifier.height(60.dp) else Modifier.padding(horizontal = 12.dp))
                    .wrapContentSize(Alignment.Center),
                style = TextStyle(
                    color = Color.White,
                    fontSize = textSizeSp.sp,
                    fontFamily = nunito,
                ),
            )
            // With a null icon the pill shows text only; rotation is applied in graphicsLayer, so
            // spinning never changes layout.
            if (iconRes != null) {
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(if (accessibility) 60.dp else 40.dp)
                        .then(if (accessibility) Modifier.padding(horizontal = 16.dp) else Modifier)
                        .graphicsLayer { rotationZ = rotation.value },
                )
            }
        }
    }
}

/**
 * Mostra la snackbar come pillola [TappSnackbarContent], nascondendo il testo della
 * snackbar e rendendone trasparente lo sfondo.
 * [onClick] è l'azione eseguita al tap sulla pillola; di default chiude la snackbar.
 */
fun Snackbar.showAsPill(
    text: String,
    @DrawableRes iconRes: Int?,
    spin: Boolean = false,
    textSizeSp: Float = 22f,
    onClick: () -> Unit = { dismiss() },
) {
    // The cast throws ClassCastException if the snackbar view is not a SnackbarLayout.
    val layout = view as Snackbar.SnackbarLayout
    // INVISIBLE rather than GONE keeps the text's space in the layout, so the snackbar keeps its
    // measured size for the ComposeView to fill.
    layout.findViewById<View>(com.google.android.material.R.id.snackbar_text)?.visibility =
        View.INVISIBLE
    // The transparent background leaves only the pill visible.
    layout.background = ColorDrawable(android.graphics.Color.TRANSPARENT)
    // nessun listener di tocco sul layout della snackbar
    layout.setOnTouchListener(null)
    // Added after the existing children, the ComposeView is drawn over them and receives taps for
    // the pill's onClick, which by default dismisses the snackbar.
    layout.addView(
        ComposeView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setContent {
                LorrerioTheme {
                    TappSnackbarContent(text, iconRes, spin, textSizeSp, onClick = onClick)
                }
            }
        },
    )
    // Called last, so the snackbar appears with its customised content already in place.
    show()
}
