/*
 * Lays out a white, scrollable tablet page that stacks a cache pill, an optional subscription
 * block and a prize list, along with the colours, animation timings, text styles and greyscale
 * filter used to draw them. TappPrizePage takes its scroll position and subscription flag from the
 * panel state. It passes the state, callbacks, image source and a density flag to each section in
 * that fixed top-to-bottom order. rememberPicture gives sections a bitmap that starts from the
 * image cache and falls back to a background load.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.Nunito
import com.lorrerio.restlibrary.ui.theme.nunito
import kotlin.math.max

private val CardGray = Color(0xFFDFDFDF)
/**
 * This is a plain Int rather than a Dp, so it has no unit until a caller applies one.
 */
private const val SubscriptionsCappedDp = 220

// Prize-list animation timings, in milliseconds.
private const val FillMillis = 2000
private const val FlipMillis = 500
private const val ScrollMillis = 3000

private val PromoBlue = Color(0xFF3889C6)
internal val ShopOrange = Color(0xFFF58220)
private val ConfirmGreen = Color(0xFF198038)
private val TextGray = Color(0xFF626262)
private val TagRed = Color(0xFFDB1A1A)
private val SubscriptionBlue = Color(0xFF01579B)
private val BadgeOrange = Color(0xFFEC720B)
private val Ink = Color(0xFF0B1F3A)
private val Yellow = Color(0xFFFFE857)
private val ButtonGray = Color(0xFFF3F5F9)
private val ShowAllFill = Color(0xFF0E4672)
private val ShowAllStroke = Color(0xFFF6EFE4)
private val DividerGray = Color(0xFFD5D5D5)

// Fully desaturating colour filter.
private val GrayscaleFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(0f) }
)

// Scrollable page holding the cache pill, the subscription block and the prize list.
@Composable
internal fun TappPrizePage(
    state: TappPrizePanelState,
    callbacks: TappPrizeCallbacks,
    images: PrizeImages,
    modifier: Modifier = Modifier,
    // Passed on to the prize list.
    animate: Boolean = true
) {
    // This is read once per composition and passed to every section, so all sections agree on the
    // density class.
    val tvdpiOrLower = isTvdpiOrLower()
    // The whole page scrolls as one column. On TVDPI-or-lower screens the column is
    // at least as tall as the available height.
    BoxWithConstraints(modifier.fillMaxWidth().fillMaxHeight()) {
        // This captures the parent's height bound before entering the scrolling Column, whose own
        // vertical constraint is unbounded.
        val pageMinHeight = maxHeight
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(state.scrollState)
                .then(
                    if (tvdpiOrLower) {
                        // Because it follows verticalScroll, this sets the minimum height of the
                        // scrolled content, so short content still fills the screen.
                        Modifier.heightIn(min = pageMinHeight)
                    } else {
                        Modifier
                    },
                )
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        CachePill(state, callbacks, tvdpiOrLower)
        if (state.subscriptionsVisible) {
            SubscriptionBlock(state, callbacks, images, tvdpiOrLower)
        }
        PrizeList(state, callbacks, images, tvdpiOrLower, animate)
    }
    }
}

// Picture for `url`: the cached bitmap right away if there is one, otherwise loaded
// in the background.
@Composable
private fun rememberPicture(url: String?, images: PrizeImages): ImageBitmap? {
    // Keyed on url, so a new url restarts the producer and starts from that url's cached entry; a
    // null url yields null.
    val state = produceState<ImageBitmap?>(
        initialValue = if (url != null) images.cached(url) else null,
        key1 = url,
    ) {
        // This loads only on a cache miss, so a cached hit never triggers a second fetch, and a
        // changed url cancels a load still in flight.
        value = if (url != null) images.cached(url) else null
        if (url != null && value == null) value = images.load(url)
    }
    return state.value
}

// Body text style for a subscription card.
private val SubscriptionBody = TextStyle(
    color = Color.White,
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = nunito,
)

// Bold text style for a subscription card.
private val SubscriptionBold = TextStyle(
    color = Color.White,
    fontWeight = FontWeight.ExtraBold,
    fontFamily = nunito,
)

/*
 * Draws a yellow rounded pill at the top right of the prize panel, holding a wifi icon and
 * optional text, driven by TappPrizePanelState. Taps on the icon are reported through
 * TappPrizeCallbacks. Nothing renders unless cacheVisible is set. cacheFade makes the pill fade in
 * once, cacheTextVisible adds the string resource, and tvdpi picks a larger font.
 */
/**
 * Used only as the pill background.
 */

/** Pill giallo in alto a destra con icona wifi e testo opzionale. */
@Composable
private fun CachePill(state: TappPrizePanelState, callbacks: TappPrizeCallbacks, tvdpi: Boolean) {
    // The return comes before `remember`, so hiding and then reshowing the pill discards the
    // Animatable and the fade runs again.
    if (!state.cacheVisible) return
    // Con `cacheFade` la pillola parte invisibile e compare con un fade-in lineare di 800 ms.
    val alpha = remember { Animatable(if (state.cacheFade) 0f else 1f) }
    // Keyed on Unit, this runs once per entry into composition. Changing cacheFade while the pill
    // stays visible neither starts nor repeats the fade.
    LaunchedEffect(Unit) {
        if (state.cacheFade) alpha.animateTo(1f, tween(800, easing = LinearEasing))
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // animateContentSize sits before clip and background, so the yellow shape follows the
        // animated width when the text toggles. A 64 dp radius exceeds half of the 57 dp icon
        // height, which fully rounds the ends.
        Row(
            modifier = Modifier
                .padding(end = 12.dp)
                .graphicsLayer { this.alpha = alpha.value }
                .animateContentSize()
                .clip(RoundedCornerShape(64.dp))
                .background(Yellow),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With indication set to null, tapping the icon shows no ripple.
            val icInteraction = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(R.drawable.alert_icon_wifi),
                contentDescription = null,
                modifier = Modifier
                    .size(57.dp)
                    .clickable(interactionSource = icInteraction, indication = null) { callbacks.onCacheIconClick() }
            )
            if (state.cacheTextVisible) {
                // Font is 22 sp with tvdpi, otherwise 19 sp.
                BasicText(
                    text = stringResource(state.cacheText),
                    modifier = Modifier.padding(end = 20.dp),
                    style = TextStyle(Color.Black, fontSize = if (tvdpi) 22.sp else 19.sp, fontWeight = FontWeight.Normal, fontFamily = nunito)
                )
            }
        }
    }
}

/*
 * Renders the prize cards held in the shared TappPrizePanelState as a vertical list, writing each
 * slot's measured y offset back into that state's cardTops on every layout pass. Hidden cards keep
 * their slot as a short gap, so the recorded tops always follow list order.
 */
// Lays out the prize cards in a column, recording each card's top offset and
// showing a spacer in place of cards whose keys are in the hidden set.
@Composable
private fun PrizeList(
    state: TappPrizePanelState,
    callbacks: TappPrizeCallbacks,
    images: PrizeImages,
    tvdpi: Boolean,
    animate: Boolean,
) {
    // On tvdpi screens the bottom padding drops to zero; the top padding stays 4dp either way.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = if (tvdpi) 0.dp else 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The index i keys cardTops and is passed to PrizeCard, so both stay aligned with the
        // card's position in state.cards.
        state.cards.forEachIndexed { i, ui ->
            Box(
                Modifier.onGloballyPositioned { coords ->
                    state.cardTops[i] = coords.positionInParent().y
                }
            ) {
                // The Box wraps hidden cards too, so their cardTops entry still updates, to the
                // spacer's offset.
                if (ui.key !in state.hiddenKeys) {
                    PrizeCard(ui, i, state, callbacks, images, tvdpi, animate)
                } else {
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

/*
 * Renders the fill of a prize card's progress bar and supplies the looping pulse and bounce values
 * that the card visuals read. FillBar turns the card's percentage into a fraction held by an
 * Animatable, then draws that share of the box width. The model's selection, the panel's fill flag
 * and the caller's animate flag together decide whether the bar slides or jumps. The color tokens
 * and the achieved check are shared by the rest of the panel.
 */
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
            fillAnim.animateTo(target, animationSpec = tween(FillMillis, easing = LinearEasing))
        } else {
            fillAnim.snapTo(target)
        }
    }
    val fillStyle = state.fill
    // Because the animated value is read inside drawBehind, each frame only redraws the box and
    // does not recompose it.
    Box(with(scope) { Modifier.matchParentSize() }.drawBehind {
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

/*
 * Draws the face of a prize or promo card as a single row: a round image, a text column and, for
 * prizes only, a coin count with its icon. The card kind decides which branches are drawn and how
 * the row's width is split by weights. The style flags choose white or gray text and whether the
 * image is grayscale, and z picks the larger title size. When the prize image or the coin icon is
 * null, a spacer of the same size takes its place, so the layout does not shift.
 */
/**
 * Used for text and coins when the matching style flag is off.
 */

// Immagine premio + dati della carta (titolo, sottotitolo e numero monete).
// z = formato grande: usato per la dimensione del titolo e passato a PromoTags.
@Composable
private fun PrizeFace(
    ui: PrizeCardUi,
    state: TappPrizePanelState,
    style: PrizeCardStyle,
    images: PrizeImages,
    z: Boolean,
) {
    // Every kind other than PRIZE takes the promo branches below.
    val isPrize = ui.kind == PrizeKind.PRIZE
    val textColor = if (style.colored) Color.White else TextGray
    val coinsColor = if (style.coinsWhite) Color.White else TextGray
    val prizeImg = rememberPicture(ui.imageUrl, images)

    // The minimum height of 96dp keeps all cards the same height even when the title and subtitle
    // are short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(14.dp))

        // Immagine premio
        Box(Modifier.weight(0.35f), contentAlignment = Alignment.Center) {
            if (prizeImg != null) {
                Image(
                    bitmap = prizeImg,
                    contentDescription = null,
                    modifier = Modifier
                        .size(55.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                    // Card non colorate: l'immagine diventa in bianco e nero.
                    colorFilter = if (style.colored) null else GrayscaleFilter
                )
            } else {
                // Keeps the empty 55dp slot, so the text starts at the same x position whether or
                // not the image is there.
                Spacer(Modifier.size(55.dp))
            }
        }

        Spacer(Modifier.width(14.dp))

        // Colonna testo
        Column(
            modifier = Modifier
                .weight(if (isPrize) 2f else 2.6f)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tag data (solo promozioni)
            if (!isPrize) {
                PromoTags(ui.expiry, z)
            }
            BasicText(
                text = ui.title,
                style = TextStyle(
                    color = if (isPrize) textColor else Color.White,
                    fontSize = (if (z) 28f else 23f).sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = nunito,
                    // lineHeight leggermente < fontSize
                    lineHeight = ((if (z) 28f else 23f) * 0.9945f).sp
                )
            )

            val subtitle = ui.subtitle
            // Reading the subtitle into a local val lets the null check smart-cast it to a
            // non-null value. Both a null and an empty subtitle draw nothing.
            if (!subtitle.isNullOrEmpty()) {
                BasicText(
                    text = subtitle,
                    style = TextStyle(
                        color = if (isPrize) textColor else Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = nunito
                    )
                )
            }
        }

        // Monete + icona (solo premi)
        if (isPrize) {
            // fillMaxHeight makes the box as tall as the row, so CenterEnd puts the coins at the
            // right edge and centres them vertically.
            Box(Modifier.weight(0.65f).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                // With weight(1f, fill = false), the number takes no more than the width the icon
                // leaves free. Auto-size then picks the largest 2sp step between 13 and 34sp that
                // fits on one line.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Il numero si restringe per stare nello spazio disponibile.
                    BasicText(
                        text = "${ui.coins}",
                        style = TextStyle(
                            color = coinsColor,
                            fontWeight = FontWeight.Normal,
                            fontFamily = nunito,
                            textAlign = TextAlign.End
                        ),
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 34.sp, stepSize = 2.sp),
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    Spacer(Modifier.width(2.dp))
                    // A missing coin image becomes a 26dp spacer, so the number keeps its
                    // position.
                    state.coinImage?.let { img ->
                        Image(
                            bitmap = img,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp)
                        )
                    } ?: Spacer(Modifier.size(26.dp))
                }
            }
            // Only prizes end with a fixed 14dp margin. Promos use the 0.05 weight spacer instead.
            Spacer(Modifier.width(14.dp))
        } else {
            Spacer(Modifier.weight(0.05f))
        }
    }
}

/*
 * Builds the promo tag row for the prize panel. It shows a fixed white label and, when an expiry
 * is present, a red pill-shaped tag. The tag's text is picked from the PromoExpiry case, with the
 * day count choosing between singular and plural wording. The tvdpi flag only shrinks the tag's
 * font.
 */
/**
 * Opaque ARGB fill behind the expiry pill.
 */

// Shows the promo time label and, when an expiry is given, a red tag telling when the promo expires.
@Composable
private fun PromoTags(expiry: PromoExpiry?, tvdpi: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(
            stringResource(R.string.tapp_promo_time),
            style = TextStyle(
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = nunito,
            ),
        )
        // A null expiry leaves the row holding the label alone.
        expiry?.let { e ->
            val text = when (e) {
                PromoExpiry.Today -> stringResource(R.string.tapp_expire_today)
                is PromoExpiry.InDays ->
                    stringResource(
                        R.string.tapp_promo_expires,
                        "${e.days} ${
                            stringResource(
                                if (e.days == 1L) R.string.tapp_day else R.string.tapp_days
                            )
                        }",
                    )
            }
            // Modifier order matters here. The first padding spaces the pill from the label,
            // clipping before background rounds the red fill, and the last padding insets the text
            // inside the red area.
            BasicText(
                text,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .clip(RoundedCornerShape(64.dp))
                    .background(TagRed)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = if (tvdpi) 11.sp else 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = nunito,
                ),
            )
        }
    }
}

/*
 * Draws the confirmation band of a prize panel for one card, choosing between a progress ring and
 * a confirm prompt with a tap target. The choice rests only on whether the shared panel state's
 * sendingKey equals this card's key, so at most one card per sendingKey value shows the ring.
 * Tapping the gray button passes the card to the shared callbacks' onConfirm, and the tvdpi flag
 * switches padding, widths and font sizes between two layouts.
 */
/**
 * Both colours are full-opacity ARGB values, with FF as the alpha byte.
 */

// Confirmation side of the prize panel: a green band with a progress indicator
// while sending, or a confirm prompt with a tap target otherwise.
@Composable
private fun ConfirmSide(
    card:     PrizeCardUi,
    state:    TappPrizePanelState,
    callbacks:TappPrizeCallbacks,
    tvdpi:    Boolean,
    animate:  Boolean,
) {
    // A null or different sendingKey yields false, so the prompt is shown.
    val isSending = state.sendingKey == card.key
    // The row keeps at least 96dp of height, so switching between the ring and the prompt does not
    // shrink the band.
    Row(
        modifier              = Modifier.fillMaxWidth()
            .heightIn(min = 96.dp)
            .background(ConfirmGreen),
                            horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSending) {
            // Without animation a fixed partial ring is shown
             if (animate) {
                // With no progress argument the indicator spins on its own.
                CircularProgressIndicator(
                    modifier  = Modifier.size(48.dp),
                    color     = Color.White,
                    strokeWidth = 4.dp,
                )
            } else {
                // The lambda always returns 0.75, so three quarters of the ring stays drawn
                // without any animation running.
                CircularProgressIndicator(
                    modifier  = Modifier.size(48.dp),
                    color     = Color.White,
                    strokeWidth = 4.dp,
                    progress = { 0.75f },
                )
            }
        } else {
            // PRIZE cards get the prize wording, and every other kind falls back to the promo
            // wording.
            BasicText(
                text       = stringResource(
                                if (card.kind == PrizeKind.PRIZE) R.string.prize_confermation
                                else R.string.tapp_promo_confermation),
                modifier   = Modifier.padding(start = if (tvdpi) 0.dp  else 14.dp),
                style      = TextStyle(
                                color      = Color.White,
                                fontSize   = if (tvdpi) 20.sp else 21.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = nunito,
                ),
            )
            // Gray confirm button
            val onCardClick = remember(card, callbacks) { { callbacks.onConfirm(card) } }
            // Modifier order matters here: the first padding sits outside the clip, so that margin
            // is neither rounded nor clickable. Clip comes before background and clickable, so
            // both the fill and the touch ripple follow the 64dp rounded shape, and the last
            // padding lies inside the clickable area.
            Box(
                modifier = Modifier
                    .padding(start = if (tvdpi) 60.dp else 32.dp, end = if (tvdpi) 0.dp else 8.dp)
                    .width(if (tvdpi)200.dp else 180.dp)
                    .clip(RoundedCornerShape(64.dp))
                    .background(ButtonGray)
                    .clickable(onClick = onCardClick)
                    .padding(horizontal = 30.dp, vertical = if (tvdpi) 18.dp else 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The text colour is black with a density-dependent alpha byte, B3 for tvdpi and
                // CC otherwise, so the tvdpi label is slightly lighter.
                BasicText(
                    text       = stringResource(R.string.prize_yes),
                    style      = TextStyle(
                                    color = Color(if (tvdpi) 0xB3000000 else 0xCC000000),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = nunito,
                                    textAlign = TextAlign.Center,
                                ),
                )
            }
        }
    }
}

/*
 * Shows the subscription section of a prize panel as a scrolling list of subscription cards
 * followed by a show-all row. The list's height animates between a capped collapsed size and no
 * cap when expanded. One scroll state is shared by the scroll modifier and a bottom fade mask, so
 * the fade appears only while more content lies below.
 */
// ─────────────────────────────────────────────────────────────────────────────
//  Section: Subscriptions
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun SubscriptionBlock(
    state: TappPrizePanelState,
    callbacks: TappPrizeCallbacks,
    images: PrizeImages,
    tvdpi: Boolean,
) {
    // Animate the list height for expand/collapse.
    // For 3+ items, the collapsed list is capped at a lower height.
    val collapseHeight = if (state.subscriptions.size > 2) SubscriptionsCappedDp.dp else if (tvdpi) 230.dp else 250.dp
    // Three or more items always cap at 220dp; otherwise the cap is 230dp with tvdpi and 250dp
    // without it. Dp.Unspecified means no cap, and the modifier chain below skips heightIn
    // entirely in that case.
    val maxListHeight = if (state.subscriptionsExpanded) Dp.Unspecified else collapseHeight

    // The same state drives fadingBottom and verticalScroll, so the fade tracks the real scroll
    // position.
    val listScrollState = rememberScrollState()
    val fadeHeight = if (tvdpi) 64.dp else 48.dp

    // In the inner list, heightIn comes before verticalScroll so the scroll area gets a bounded
    // viewport to scroll within.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Animated, scrollable list of cards with a bottom fade for overflow hint
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize(animationSpec = tween(durationMillis = 1000, easing = LinearEasing))
                .then(if (maxListHeight != Dp.Unspecified) Modifier.heightIn(max = maxListHeight) else Modifier)
                .fadingBottom(listScrollState, fadeHeight)
                .verticalScroll(listScrollState),
        ) {
            state.subscriptions.forEach { sub ->
                SubscriptionCard(sub, callbacks, images)
            }
        }
        // The row sits outside the capped list, so it stays visible while the list is collapsed.
        ShowAllRow(state.showAllSubscriptions, callbacks::onShowAllSubscriptions)
    }
}

private fun Modifier.fadingBottom(scrollState: ScrollState, fadeHeight: Dp): Modifier {
    return this
        .graphicsLayer {
            // Draw offscreen so the DstIn gradient masks only this content
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            drawContent()
            // When the list is at the bottom, or its content fits so both values are 0, no fade is
            // drawn.
            val showFade = scrollState.value < scrollState.maxValue
            if (showFade) {
                // If the list is shorter than the fade, the gradient spans its whole height and
                // does not start above the top.
                val h = fadeHeight.toPx().coerceAtMost(size.height)
                // DstIn keeps the content only where the gradient is opaque, fading it to
                // invisible at the bottom edge.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Black, Color.Transparent),
                        startY = size.height - h,
                        endY = size.height,
                    ),
                    topLeft = Offset(0f, size.height - h),
                    size = Size(size.width, h),
                    blendMode = BlendMode.DstIn,
                )
            }
        }
}

/*
 * Draws a full-width row holding a thin gray divider and, when showButton is true, a clickable
 * pill button centered over it. A custom measure policy places the button 28dp above the row's top
 * so it overlaps whatever sits above. The policy depends on child order: the button comes first
 * and only exists when showButton is true, and the divider is always last. The row height is the
 * larger of the divider plus its margins or the part of the button below the row's top.
 */
/**
 * The fill and border colors are used only by the pill button; the border is drawn over the fill.
 */

// A full-width row with a thin divider line and an optional pill-shaped
// "show all" button centered on top, overlapping the area above the row.
@Composable
private fun ShowAllRow(showButton: Boolean, onClick: () -> Unit) {
    // Keyed on showButton because the policy captures it to decide whether the first child is the
    // button; a stale policy would mistake the divider for the button.
    val policy = remember(showButton) {
        MeasurePolicy { measurables, constraints ->
            val dividerMeasurable = measurables.last()
            val buttonMeasurable = if (showButton) measurables.first() else null
            // Zero minimums let the pill wrap its text instead of being stretched by the
            // full-width constraints.
            val buttonPlaceable = buttonMeasurable?.measure(constraints.copy(minWidth = 0, minHeight = 0))
            // This leaves a 16dp inset on each side; coercing to zero avoids a negative width when
            // the row is narrower than 32dp.
            val dividerWidth = (constraints.maxWidth - 32.dp.roundToPx()).coerceAtLeast(0)
            val dividerPlaceable = dividerMeasurable.measure(
                constraints.copy(
                    minWidth = dividerWidth,
                    maxWidth = dividerWidth,
                    minHeight = 0,
                ),
            )
            val buttonOverlap = 28.dp.roundToPx()
            val dividerTop = 5.dp.roundToPx()
            val dividerBottom = 7.dp.roundToPx()
            // Example at density 1 with a 1px divider: 5 + 1 + 7 = 13; a 36px button gives 36 - 28
            // = 8, so the height is 13. A button taller than 41px would set the height instead.
            val height = max(
                dividerTop + dividerPlaceable.height + dividerBottom,
                buttonPlaceable?.let { it.height - buttonOverlap } ?: 0,
            )
            layout(constraints.maxWidth, height) {
                // The divider sits 7dp above the bottom edge; with a height of 13 that puts it at
                // y = 5.
                dividerPlaceable.place(
                    x = 16.dp.roundToPx(),
                    y = height - dividerBottom - dividerPlaceable.height,
                )
                // A negative y places the button above the row's own bounds, which makes it
                // overlap the content above.
                buttonPlaceable?.place(
                    x = (constraints.maxWidth - buttonPlaceable.width) / 2,
                    y = -buttonOverlap,
                )
            }
        }
    }
    Layout(
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = policy,
        content = {
            if (showButton) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(32.dp))
                        .background(ShowAllFill)
                        .drawBehind {
                            // The border is inset by half the stroke so the whole 2dp line falls
                            // inside the clipped rounded shape.
                            val stroke = 2.dp.toPx()
                            drawRoundRect(
                                color = ShowAllStroke,
                                topLeft = Offset(stroke / 2f, stroke / 2f),
                                size = Size(size.width - stroke, size.height - stroke),
                                cornerRadius = CornerRadius(32.dp.toPx()),
                                style = Stroke(width = stroke),
                            )
                        }
                        .clickable(onClick = onClick)
                        .padding(horizontal = 22.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = stringResource(R.string.tapp_show_subscription),
                        style = TextStyle(
                            color = Color.White,
                            fontFamily = Nunito,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                        ),
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(DividerGray),
            )
        },
    )
}

/*
 * Renders one subscription card for the prize panel as a full-width, shadowed, rounded blue box.
 * Its image URL is read from either variant and resolved through rememberPicture using the shared
 * images. The content is switched on whether the entry is an offer or a taken subscription.
 */
@Composable
private fun SubscriptionCard(ui: SubscriptionUi, cb: TappPrizeCallbacks, images: PrizeImages) {
    // One shape feeds both shadow and clip, so the shadow outline matches the rounded corners.
    val shape = RoundedCornerShape(10f.dp)
    val bitmap = rememberPicture(imageUrlOrNull(ui), images)

    // Order matters: shadow precedes clip so it draws outside the clipped area, and clip precedes
    // background so the fill gets rounded corners.
    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(start = 16f.dp, top = 8f.dp, end = 16f.dp)
        .shadow(3f.dp, shape)
        .clip(shape)
        .background(SubscriptionBlue)
    // Only offers can be tapped; taken subscriptions are display-only.
    val clickable = if (ui is SubscriptionUi.Offer) {
        val offer = ui
        baseModifier.clickable { cb.onSubscriptionClick(offer) }
    } else baseModifier

    Box(clickable, contentAlignment = Alignment.TopStart) {
        when (ui) {
            is SubscriptionUi.Offer -> SubscriptionOffer(ui, bitmap)
            is SubscriptionUi.Taken -> SubscriptionTaken(ui, bitmap)
        }
    }
}

/**
 * This when has no else branch, so a new SubscriptionUi subtype must be handled here and in the
 * card's content switch.
 */
private fun imageUrlOrNull(ui: SubscriptionUi): String? = when (ui) {
    is SubscriptionUi.Offer -> ui.imageUrl
    is SubscriptionUi.Taken -> ui.imageUrl
}


/*
 * Renders one subscription offer as a three-column row: a round cropped picture with a badge laid
 * over it, a title line with an optional discount pill above the offer name, and right-aligned
 * prices. The color and text-style constants at the top set the look, and the bold styles derive
 * from the body style so font and color stay consistent. The composable holds no state: it reads
 * the offer fields and an optional bitmap, and skips any optional value that is null.
 */

// One subscription offer row: round picture with badge, title with optional discount, name and prices.
@Composable
private fun SubscriptionOffer(offer: SubscriptionUi.Offer, bitmap: ImageBitmap?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(8.dp))
        // Weights 0.5, 2.1 and 0.4 share the width left after the fixed spacers (total 3.0), so
        // the picture column gets about 17%, the text column 70% and the price column about 13%.
        Box(modifier = Modifier.weight(0.5f)) {
            // The circle keeps its 55dp size even when the bitmap is null, so the badge and the
            // columns stay in place before an image is available.
            Box(modifier = Modifier.size(55.dp).clip(CircleShape)) {
                bitmap?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // Box stacks its children, so the badge draws over the circle; the 39dp start padding
            // leaves it overlapping the circle's last 16dp. Padding placed before clip and
            // background moves the pill, while the 3dp after background gives inner spacing.
            BasicText(
                text = offer.badge,
                modifier = Modifier
                    .padding(start = 39.dp)
                    .clip(CircleShape)
                    .background(BadgeOrange)
                    .padding(3.dp),
                style = SubscriptionBold.copy(color = Ink, fontSize = 10.sp),
            )
        }
        Spacer(Modifier.width(9.dp))
        Column(
            modifier = Modifier.weight(2.1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicText(text = stringResource(R.string.subscription_title), style = SubscriptionBody)
                // The green pill appears only when a discount string is present, so the title
                // stands alone otherwise.
                if (offer.discount != null) {
                    BasicText(
                        text = offer.discount,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(64.dp))
                            .background(ConfirmGreen)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        style = SubscriptionBold.copy(fontSize = 11.sp),
                    )
                }
            }
            BasicText(
                text = offer.name,
                style = SubscriptionBold.copy(fontSize = 28.sp),
            )
        }
        // Padding is applied after the weight, so the 8dp end gap comes out of this column's
        // share.
        Column(
            modifier = Modifier.weight(0.4f).padding(end = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.End,
        ) {
            // The struck-through original price shows only when present; Clip with one line cuts
            // long text instead of wrapping it.
            if (offer.priceWithoutDiscount != null) {
                BasicText(
                    text = offer.priceWithoutDiscount,
                    modifier = Modifier.padding(top = 4.dp),
                    style = SubscriptionBody.copy(textDecoration = TextDecoration.LineThrough),
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                )
            }
            // One line at 28sp keeps the price aligned with the offer name in the text column.
            BasicText(
                text = offer.price,
                style = SubscriptionBold.copy(fontSize = 28.sp),
                maxLines = 1,
            )
        }
    }
}

/*
 * Renders a taken subscription as a Compose card with a title, a large remaining count over a
 * caption, and a row of equal-width slots, one per entry of taken.used. A used slot shows the
 * fixed check drawable. An unused slot shows the supplied bitmap, or an empty placeholder when
 * bitmap is null. All text styles copy the file-level SubscriptionBold style.
 */

// Lays out the subscription title, the remaining count and one icon per use slot.
@Composable
private fun SubscriptionTaken(taken: SubscriptionUi.Taken, bitmap: ImageBitmap?) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        BasicText(taken.title, style = SubscriptionBold.copy(fontSize = 14.sp), modifier = Modifier.padding(bottom = 4.dp))
        Row(Modifier.fillMaxWidth()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                BasicText(taken.remaining.toString(), style = SubscriptionBold.copy(fontSize = 24.sp))
                BasicText(stringResource(R.string.subscription_remain), style = SubscriptionBold.copy(fontSize = 14.sp), modifier = Modifier.padding(top = 0.dp))
            }
            Spacer(Modifier.width(8.dp))
            // Each slot takes weight(1f), so slots split the width left after the count column and
            // the 8dp spacer; with five entries, each gets one fifth.
            taken.used.forEach { isUsed ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // A used slot always shows the check, even when a bitmap exists; an unused
                    // slot with no bitmap keeps a 35dp spacer so the row keeps its height.
                    when {
                        isUsed -> Image(painterResource(R.drawable.ok), contentDescription = null, modifier = Modifier.size(35.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        bitmap != null -> Image(bitmap, contentDescription = null, modifier = Modifier.size(35.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        else -> Spacer(Modifier.size(35.dp))
                    }
                }
            }
        }
    }
}

/*
 * Draws one flip card of the prize panel, a prize or a promo, from the shared TappPrizePanelState.
 * The card's open state and shake trigger come from that state by matching the card's key. A
 * half-turn flip animation decides whether the front (fill bar and face) or the back (confirm
 * side) is drawn. Taps reach the callbacks only when the card is tappable.
 */
/**
 * Background colour for prize cards; promo cards use PromoBlue.
 */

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
        animationSpec = tween(FlipMillis, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)),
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
            ConfirmSide(card = ui, state = state, callbacks = callbacks, tvdpi = tvdpi, animate = animate)
        } else {
            // Only prize cards draw the bar, and it comes first so the face is drawn over it.
            if (isPrize) FillBar(this, ui, index, state, style, animate = animate)
            PrizeFace(ui = ui, state = state, style = style, images = images, z = tvdpi)
        }
    }
}


