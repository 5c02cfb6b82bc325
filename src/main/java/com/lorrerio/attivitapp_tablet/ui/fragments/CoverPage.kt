/*
 * Draws a full-screen cover in Compose. The layers, from back to front, are: a background image or
 * the default pattern, dark top and bottom gradients, a title with an optional type badge, the
 * shop name in Lobster, an optional language switch, and a pill-shaped collect-coins button. All
 * content comes from CoverPageState. coverBadgeFor turns a CoverType into the colors and icon that
 * CoverBadgeChip paints. rememberCoverShine produces a looping progress value that the caller
 * passes back in as shineProgress, and drawShine turns it into a sliding, tilted light bar clipped
 * to the button. The single tvdpi flag picks between two size sets everywhere, and the
 * lower-density set is the larger one, e.g. a 46sp title instead of 40sp.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.model.CoverType
import com.lorrerio.restlibrary.model.CustomTheme
import com.lorrerio.restlibrary.ui.theme.nunito

import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.delay

/**
 * Cover della pagina:
 *  - sfondo (immagine della cover in crop, oppure il pattern di default)
 *  - titolo + badge in alto a sinistra
 *  - shop name Lobster in basso a sinistra
 *  - selettore lingua in alto a destra
 *  - pulsante "collect coins" in basso a destra
 *
 * Quando [hasVideo] è true lo sfondo statico non si disegna: restano solo le sfumature,
 * titolo/badge, shop name, selettore lingua e il pulsante.
 */
@Composable
fun CoverPage(
    state: CoverPageState,
    onCollectCoins: () -> Unit,
    onLanguageSwitch: () -> Unit,
    modifier: Modifier = Modifier,
    shineProgress: Float? = null,
    hasVideo: Boolean = false,
) {
    // Computed once and passed down, so the badge, title, shop name and button all use the same
    // size variant.
    val tvdpi = isTvdpiOrLower()

    Box(modifier.fillMaxSize()) {
        // With a video nothing is painted at this level and the Box has no background, so whatever
        // lies beneath the cover shows through the gradients.
        if (!hasVideo) {
            val bg = state.background
            // A null bitmap falls back to the bundled pattern, so the cover always has an opaque
            // backdrop when there is no video.
            if (bg != null) {
                Image(
                    bitmap = bg,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.bg_lorrerio_pattern_light),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // Sfumature sopra/sotto che scuriscono i bordi dello sfondo e fanno risaltare il testo.
        val fadeHeight = if (tvdpi) 280.dp else 290.dp
        // Declared after the background, so it draws on top of it. It fades from GradientBlack at
        // the top edge to transparent over fadeHeight, which is 290dp, or 280dp on tvdpi.
        Box(
            Modifier
                .fillMaxWidth()
                .height(fadeHeight)
                .align(Alignment.TopStart)
                .background(Brush.verticalGradient(listOf(GradientBlack, Color.Transparent))),
        )
        // Mirror of the top band: transparent at its top, GradientBlack at the bottom edge, so the
        // shop name and the button sit on a dark area.
        Box(
            Modifier
                .fillMaxWidth()
                .height(fadeHeight)
                .align(Alignment.BottomStart)
                .background(Brush.verticalGradient(listOf(Color.Transparent, GradientBlack))),
        )

        // A null label hides the switch entirely, and its click handler is never attached.
        if (state.languageLabel != null) {
            LanguageSwitch(
                label = state.languageLabel,
                onClick = onLanguageSwitch,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 18.dp, end = 18.dp),
            )
        }

        // The badge, when present, is stacked above the title, and both share the 32dp inset. The
        // title's 92dp end padding stops long titles short of the Column's right edge.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(32.dp),
        ) {
            // The coin bitmap is passed along because a badge without iconRes shows the coin
            // instead of an icon.
            if (state.badge != null) CoverBadgeChip(state.badge, state.coin, tvdpi)
            Text(
                text = state.title,
                modifier = Modifier.padding(end = 92.dp),
                style = coverStyle(
                    weight = FontWeight.ExtraBold,
                    size = (if (tvdpi) 46 else 40).sp,
                    color = Color.White,
                ).copy(shadow = TextShadow),
            )
        }

        // Uses the shared Nunito style and then replaces only its fontFamily with Lobster, so
        // size, weight and color still come from coverStyle.
        Text(
            text = state.shopName,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(32.dp),
            style = coverStyle(
                weight = FontWeight.Normal,
                size = (if (tvdpi) 28 else 26).sp,
                color = Color.White,
            ).copy(fontFamily = rememberLobster()),
        )

        // Anchored bottom-right with the same 32dp inset as the shop name. A null shineProgress
        // means no light bar is drawn on it.
        CollectCoinsButton(
            colors = state.button,
            coin = state.coin,
            shineProgress = shineProgress,
            tvdpi = tvdpi,
            onClick = onCollectCoins,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(32.dp),
        )
    }
}

// ─── Badge bucks (uno per tipo, colore testo auto-contrasto) ─────────────────

internal val ButtonOrange = Color(0xFFF58220)
/**
 * Not referenced in this file. The button colors come from state.button instead.
 */
internal val ButtonShadowOrange = Color(0xFFD66800)
/**
 * Black with 0xCC alpha, about 80% opacity. It is used as the opaque end of both edge gradients.
 */
private val GradientBlack = Color(0xCC000000)
private val LanguageText = Color(0xCC000000)
/**
 * Offset and blur are in pixels, not dp, so the shadow sits 4px below the title at any density.
 */
private val TextShadow = Shadow(
    color = Color(0xFF343434),
    offset = Offset(0f, 4f),
    blurRadius = 4f,
)

// ─── Animazione "shine" sui soli pulsanti (~ogni 5s) ─────────────────────────

private const val SHINE_MILLIS = 1500
/**
 * With the 1500ms sweep, one cycle lasts 1500 + 3500 = 5000ms, and the bar is hidden for the last
 * 3500ms of each cycle.
 */
private const val SHINE_PAUSE_MILLIS = 3500L

// f(t) = (cos(π(t+1)) + 1) / 2 — lento in partenza e in arrivo, veloce al centro.
private val AccelerateDecelerate = Easing { t -> ((cos((t + 1f) * PI) / 2.0) + 0.5).toFloat() }

/**
 * One fixed tint per cover type. The badge text color is derived from these tints, not stored.
 */
private val BadgeProduct = Color(0xFFEC720B)
private val BadgeBooster = Color(0xFF00707F)
private val BadgeEvent = Color(0xFF198038)
private val BadgePromo = Color(0xFF0F69CF)
private val BadgeSubscription = Color(0xFF01579B)

/**
 * Deriva il distillato grafico del badge per il tipo di pagina, con il testo [text] passato già
 * risolto. `null` per i tipi `custom` e per un tipo assente, che non hanno un badge.
 */
internal fun coverBadgeFor(type: CoverType?, text: String?): CoverBadge? {
    /**
     * A null or custom type returns from the whole function, so no badge is built. For example,
     * campaign_promo and first_time_checkin share the blue tint and the stat_prize icon,
     * subscription uses the same icon with a darker blue, and product has no icon, so its chip
     * shows the coin.
     */
    val (tint, icon) = when (type) {
        null, CoverType.custom -> return null
        CoverType.product -> BadgeProduct to null
        CoverType.booster -> BadgeBooster to R.drawable.snackbar_bonus
        CoverType.campaign_event -> BadgeEvent to R.drawable.covers_event
        CoverType.campaign_promo,
        CoverType.first_time_checkin -> BadgePromo to R.drawable.stat_prize
        CoverType.subscription -> BadgeSubscription to R.drawable.stat_prize
    }
    /**
     * A null text becomes an empty string, so the chip still renders with only its icon. The text
     * color is whatever CustomTheme.readableOn returns for the tint's ARGB int with threshold 3.0.
     */
    return CoverBadge(
        tint = tint,
        text = text ?: "",
        // Soglia di contrasto 3.
        textColor = Color(CustomTheme.readableOn(tint.toArgb(), 3.0)),
        iconRes = icon,
    )
}

/**
 * A rounded chip filled with the badge tint, laid out as text, a small gap, then either the badge
 * icon or the coin at the same iconSize.
 */
@Composable
private fun CoverBadgeChip(badge: CoverBadge, coin: ImageBitmap?, tvdpi: Boolean) {
    val iconSize = if (tvdpi) 24.dp else 22.dp
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(badge.tint)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = badge.text,
            style = coverStyle(
                weight = FontWeight.ExtraBold,
                size = (if (tvdpi) 22 else 20).sp,
                color = badge.textColor,
            ),
        )
        Spacer(Modifier.width(if (tvdpi) 6.dp else 5.dp))
        // A null iconRes means the chip shows the coin, which is the product case.
        if (badge.iconRes == null) {
            CoinImage(coin, Modifier.size(iconSize))
        } else {
            Image(
                painter = painterResource(badge.iconRes),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
            )
        }
    }
}

/**
 * Shared by the badge and the button, so both show the same coin: the state bitmap when present,
 * otherwise the bundled coin drawable.
 */
@Composable
private fun CoinImage(coin: ImageBitmap?, modifier: Modifier) {
    if (coin != null) {
        Image(bitmap = coin, contentDescription = null, modifier = modifier)
    } else {
        Image(painter = painterResource(R.drawable.coin), contentDescription = null, modifier = modifier)
    }
}

/**
 * The shadow is applied before the clip so it is not cut off by the pill. clickable comes after
 * the clip, so the ripple stays inside the rounded shape.
 */
@Composable
private fun LanguageSwitch(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(32.dp)
    // The two paddings add up: 10dp on every side plus 12dp horizontally gives 22dp left and right
    // and 10dp top and bottom around the label and icon.
    Row(
        modifier = modifier
            .shadow(elevation = 2.dp, shape = shape)
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(10.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = coverStyle(FontWeight.ExtraBold, 30.sp, LanguageText),
        )
        Image(
            painter = painterResource(R.drawable.switch_language),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp, top = 2.dp)
                .size(31.dp),
        )
    }
}

/**
 * Fakes a raised 3D button. The outer Box paints the shadow color over its full area, and the 8dp
 * padding reveals it as a strip below the face. When pressed, the padding moves to the top, so the
 * face drops by 8dp and the shadow turns transparent. indication is null, so this shift is the
 * only press feedback.
 */
@Composable
private fun CollectCoinsButton(
    colors: CoverButtonColors,
    coin: ImageBitmap?,
    shineProgress: Float?,
    tvdpi: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Ombra di 8dp verso il basso (sparisce alla pressione), radius pill.
    val offset = 8.dp
    val shape = RoundedCornerShape(52.dp)
    // The total height is face + 8dp in both states (e.g. 90 + 8 = 98dp), so pressing never
    // changes the layout around the button.
    val shadow = if (pressed) Color.Transparent else colors.shadow

    Box(
        modifier = modifier
            .drawBehind {
                // drawBehind sits before the padding in the chain, so size here is the full outer
                // box, face plus the 8dp strip. The 52dp radius matches the face shape so the
                // outlines line up.
                drawRoundRect(shadow, Offset.Zero, size, CornerRadius(52.dp.toPx()))
            }
            .padding(
                top = if (pressed) offset else 0.dp,
                bottom = if (pressed) 0.dp else offset,
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
    ) {
        // The shine Box is a child of this clipped face, which is what keeps the light bar inside
        // the pill.
        Box(
            modifier = Modifier
                .height(if (tvdpi) 104.dp else 90.dp)
                .clip(shape)
                .background(colors.fill),
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                modifier = Modifier.padding(
                    start = if (tvdpi) 21.dp else 18.dp,
                    end = if (tvdpi) 41.dp else 36.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // requiredSize keeps the coin at 55 or 60dp even if the incoming constraints are
                // smaller.
                CoinImage(coin, Modifier.requiredSize(if (tvdpi) 60.dp else 55.dp))
                Spacer(Modifier.width(if (tvdpi) 41.dp else 36.dp))
                Text(
                    text = stringResource(R.string.main_coins),
                    style = coverStyle(
                        weight = FontWeight.ExtraBold,
                        size = (if (tvdpi) 30 else 26).sp,
                        color = colors.text,
                    ),
                )
            }

            // Shine: clippato dalla shape del bottone, disegnato solo se shineProgress != null.
            if (shineProgress != null) {
                // matchParentSize gives the overlay the face's size without taking part in
                // measuring it, so the shine never enlarges the button.
                Box(
                    Modifier
                        .matchParentSize()
                        .drawBehind { drawShine(shineProgress, tvdpi) },
                )
            }
        }
    }
}

/**
 * Lama di luce larga 30dp, sfumata da trasparente a bianco semitrasparente, inclinata di 20°.
 * `progress` è la frazione di corsa: 0 sul bordo sinistro, 1 spostata di tutta la larghezza.
 */
private fun DrawScope.drawShine(progress: Float, tvdpi: Boolean) {
    // Bar width is 30dp and its length is 95dp, or 117dp on tvdpi. Both are converted to pixels
    // for this density.
    val beam = 30.dp.toPx()
    val length = (if (tvdpi) 117.dp else 95.dp).toPx()
    // Lama centrata verticalmente.
    val offsetY = (size.height - length) / 2f
    // The gradient spans exactly the bar width, so the bar is transparent at both sides and peaks
    // at 0xAA white in its middle.
    val bar = Brush.horizontalGradient(
        colors = listOf(Color(0x00FFFFFF), Color(0xAAFFFFFF), Color(0x00FFFFFF)),
        startX = 0f,
        endX = beam,
    )
    // At progress 0 the bar starts at the left edge. At 1 it starts at the right edge, so it has
    // left the visible face.
    val travelX = progress * size.width

    translate(left = travelX) {
        // The pivot is the bar's own center, since the bar is vertically centered on size.height /
        // 2. The tilt therefore does not move the bar, and only the outer translate slides it.
        rotate(degrees = 20f, pivot = Offset(beam / 2f, size.height / 2f)) {
            translate(top = offsetY) {
                drawRect(brush = bar, size = Size(beam, length))
            }
        }
    }
}

/**
 * Frazione di corsa `[0..1]` per la lama di luce sui pulsanti, oppure `null` quando è spenta.
 *
 * Con [active] a true ripete all'infinito una corsa di [SHINE_MILLIS] seguita da una pausa di
 * [SHINE_PAUSE_MILLIS] (durante la pausa vale `null`); con false resta `null`.
 */
@Composable
fun rememberCoverShine(active: Boolean): Float? {
    // Remembered so the value survives recomposition. Reading it at the return subscribes the
    // caller, so it recomposes on every animation frame.
    val progress = remember { mutableStateOf<Float?>(null) }
    // Keyed on active, so toggling it cancels the running loop mid-sweep or mid-pause and restarts
    // or stops the effect. Leaving composition cancels it too.
    LaunchedEffect(active) {
        if (!active) {
            progress.value = null
            return@LaunchedEffect
        }

        // Created inside the effect, so each restart begins from a fresh 0.
        val anim = Animatable(0f)

        while (true) {
            progress.value = 0f
            // Needed because the previous sweep left the value at 1f, and animating from 1f to 1f
            // would finish at once with no visible sweep.
            anim.snapTo(0f)
            // The easing maps t = 0, 0.5 and 1 to 0, 0.5 and 1, slow at both ends and fast
            // mid-way. Every frame copies the value into progress.
            anim.animateTo(
                targetValue = 1f,
                animationSpec = tween(SHINE_MILLIS, easing = AccelerateDecelerate),
            ) { progress.value = value }

            // Null during the pause hides the bar completely rather than leaving it parked at the
            // right edge.
            progress.value = null
            delay(SHINE_PAUSE_MILLIS)
        }
    }

    return progress.value
}

@Composable
private fun rememberLobster(): FontFamily {
    // The FontFamily is remembered per AssetManager, so the asset font is built once instead of on
    // every recomposition.
    val context = LocalContext.current
    return remember(context.assets) {
        FontFamily(Font("fonts/Lobster_1.3.otf", context.assets))
    }
}

// Stile testo della cover: Nunito con includeFontPadding attivo.
private fun coverStyle(weight: FontWeight, size: TextUnit, color: Color): TextStyle = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = nunito,
    platformStyle = PlatformTextStyle(includeFontPadding = true),
)
