/*
 * Builds the full-screen sign-up page in Compose: a title, an optional step bar, a caller-supplied
 * form and keyboard, and two full-page overlays for the giftcard question and the signed-up
 * welcome. SignUpPage is the only public entry point; it works out the low-density flag once and
 * passes it down to the private pieces so their sizes match. The page draws in layers inside one
 * Box: page content first, then the overlays, then the exit button or the welcome, and the
 * keyboard last. The overlays swallow all touches through blockTouches, and EmojiText puts a
 * drawable where a text marker stands.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.attivitapp_tablet.ui.fragments.signUpStyle

private val ScreenBg = Color(0xFFF3F5F9)
private val GiftcardBg = Color(0xFF01579B)
private val WelcomeBg = Color(0xFF3889C6)
private val ExitBg = Color(0xFF0E4672)
private val KeyboardBg = Color(0xFF1D628A)
private val ButtonFace = Color(0xFF014F72)
private val ButtonShadow = Color(0xFF023F5B)
/**
 * Public so callers can reuse it; SignUpPage uses it when no stepColor is given.
 */
val SignUpDefaultStepColor = Color(0xFFF58220)

/**
 * Shared sign-up shell: a full-screen page with the title, the step bar (segments
 * lit up to the current step), the exit button top-left and the keyboard area at
 * the bottom. The per-step form and the keyboard are injected into the
 * [form]/[keyboard] slots; the giftcard question and the signed-up welcome are
 * drawn over the page when their states are set.
 */
@Composable
fun SignUpPage(
    title: String,
    stepCount: Int,
    currentStep: Int,
    stepperVisible: Boolean,
    onExit: () -> Unit,
    form: @Composable (Modifier) -> Unit,
    keyboard: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    stepColor: Color = SignUpDefaultStepColor,
    giftcard: SignUpGiftcardState? = null,
    onGiftcardAlready: () -> Unit = {},
    onGiftcardSignUp: () -> Unit = {},
    welcome: SignUpWelcomeState? = null,
    animateWelcome: Boolean = true,
    confetti: @Composable (Modifier) -> Unit = {},
    payFirstCoins: Int? = null,
) {
    // Read once here and passed to the children, so every size choice on the page uses the same
    // density branch.
    val tvdpi = isTvdpiOrLower()
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ScreenBg),
    ) {
        // Pay-first coins banner, hidden while the signed-up welcome is shown.
        if (payFirstCoins != null && welcome == null) {
            PayFirstCoinsStrip(payFirstCoins)
        }
        // Takes all height the banner leaves. Box children draw in order, so each later child
        // (overlays, exit button, keyboard) lies over the ones before it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = if (payFirstCoins != null && welcome == null) {
                                if (tvdpi) (16 + 0).dp else (12 + 0).dp
                            } else {
                                if (tvdpi) (28 + 0).dp else (22 + 0).dp
                            },
                            bottom = if (tvdpi) 14.dp else 12.dp,
                        ),
                    style = signUpStyle(FontWeight.ExtraBold, if (tvdpi) 32.sp else 28.sp),
                )
                // When hidden, the form moves up into the step bar's space, since the form takes
                // its height by weight.
                if (stepperVisible) {
                    StepBar(
                        count = stepCount,
                        current = currentStep,
                        color = stepColor,
                        modifier = Modifier.padding(
                            top = if (tvdpi) 8.dp else (7 + 0).dp,
                            bottom = if (tvdpi) 12.dp else 10.dp,
                        ),
                    )
                }
                // The form gets whatever height the title and step bar leave. The slot has to
                // apply this modifier itself or the weight has no effect. The keyboard is placed
                // over the bottom of this area, not beneath it.
                form(Modifier.fillMaxWidth().weight(1f))
            }
            // The giftcard and welcome overlays cover the page; the exit button
            // is shown unless the welcome is up.
            if (giftcard != null) {
                GiftcardWelcome(
                    state = giftcard,
                    tvdpi = tvdpi,
                    onAlready = onGiftcardAlready,
                    onSignUp = onGiftcardSignUp,
                )
            }
            // The welcome takes the exit button's place, so while it shows there is no way back to
            // onExit.
            if (welcome != null) {
                SignedUpWelcome(state = welcome, animate = animateWelcome, confetti = confetti)
            } else {
                ExitButton(tvdpi = tvdpi, onExit = onExit, modifier = Modifier.align(Alignment.TopStart))
            }
            // Drawn last, so the keyboard lies above both overlays.
            keyboard(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(KeyboardBg),
            )
        }
    }
}

/**
 * Each segment is a 98 dp slot with a 90 dp bar centred in it, which leaves an 8 dp gap between
 * bars. Segments up to and including current are lit: with count 4 and current 2, three are lit
 * and the last shows the faded colour. A negative current lights none; a current of count or more
 * lights all; a count of 0 gives an empty row.
 */
@Composable
private fun StepBar(count: Int, current: Int, color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        for (step in 0 until count) {
            val lit = step <= current
            Box(
                modifier = Modifier
                    .width(98.dp)
                    .height(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(90.dp)
                        .height(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (lit) color else color.copy(alpha = 0.47058824f)),
                )
            }
        }
    }
}

/**
 * Paddings by branch: low density gives 14 start, 10 top, 14 end and 14 bottom dp; otherwise 12,
 * 9, 12 and 12. Bottom reuses the end value. Only the bottom-end corner is rounded, so the button
 * reads as a tab in the top-start corner.
 */
@Composable
private fun ExitButton(tvdpi: Boolean, onExit: () -> Unit, modifier: Modifier = Modifier) {
    val h = if (tvdpi) (12 + 2).dp else 12.dp
    val v = if (tvdpi) (8 + 2).dp else (7 + 2).dp
    val end = if (tvdpi) (12 + 2).dp else 12.dp
    // Clip and background come before clickable, so the click ripple is clipped to the tab.
    // Padding comes after clickable, so the padding also counts as touch area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(bottomEnd = 32.dp))
            .background(ExitBg)
            .clickable(onClick = onExit)
            .padding(start = h, top = v, end = end, bottom = end),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.back_arrow_icon),
            contentDescription = null,
            modifier = Modifier.size(if (tvdpi) 38.dp else 34.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}

// Giftcard question overlay.
@Composable
private fun GiftcardWelcome(
    state: SignUpGiftcardState,
    tvdpi: Boolean,
    onAlready: () -> Unit,
    onSignUp: () -> Unit,
) {
    // Touches are blocked on the whole overlay, so the form beneath can't be reached through it.
    // The keyboard is drawn above it and stays outside that block.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GiftcardBg)
            .blockTouches(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With subtractPx 0 the emoji fills its placeholder. If state.welcome has no emoji marker,
        // it shows as plain text.
        EmojiText(
            text = state.welcome,
            emoji = R.drawable.emoj_1,
            subtractPx = 0,
            style = signUpStyle(FontWeight.ExtraBold, 56.sp, Color.White),
            modifier = Modifier.padding(start = 16.dp),
        )
        Text(
            text = stringResource(R.string.giftcard_welcome2),
            modifier = Modifier.padding(start = 32.dp, top = 32.dp),
            style = signUpStyle(FontWeight.Normal, 34.sp, Color.White),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 56.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            GiftcardButton(
                text = stringResource(R.string.giftcard_already),
                emoji = R.drawable.emoj_2,
                tvdpi = tvdpi,
                onClick = onAlready,
                modifier = Modifier.padding(end = 16.dp),
            )
            GiftcardButton(
                text = stringResource(R.string.giftcard_signup),
                emoji = R.drawable.emoj_3,
                tvdpi = tvdpi,
                onClick = onSignUp,
                modifier = Modifier.padding(start = 16.dp),
            )
        }
    }
}

// Button face raised over a shadow strip; pressing drops the face onto it.
@Composable
private fun GiftcardButton(
    text: String,
    emoji: Int,
    tvdpi: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same source feeds the pressed state and the clickable, so pressed tracks this button's
    // own touches. The indication is null, so the drop of the face is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(32.dp)
    // Unpressed: the shadow is painted under the whole box and the face is padded 4 dp off the
    // bottom, so a 4 dp shadow strip shows below it. Pressed: no shadow, and the face is padded 4
    // dp from the top instead. The total height stays the same, so nothing around the button
    // moves.
    Box(
        modifier = modifier
            .width(380.dp)
            .then(
                if (pressed) {
                    Modifier.padding(top = (6 - 2).dp)
                } else {
                    Modifier
                        .background(ButtonShadow, shape)
                        .padding(bottom = (6 - 2).dp)
                },
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        val padH = if (tvdpi) 18.dp else 16.dp
        val padBottom = if (tvdpi) 22.dp else 20.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(ButtonFace)
                .padding(start = padH, top = padH, end = padH, bottom = padBottom),
            contentAlignment = Alignment.Center,
        ) {
            EmojiText(
                text = text,
                emoji = emoji,
                subtractPx = 10,
                style = signUpStyle(FontWeight.ExtraBold, if (tvdpi) 23.sp else 21.sp, Color.White),
            )
        }
    }
}

// Welcome overlay shown once the user is signed up.
@Composable
private fun SignedUpWelcome(
    state: SignUpWelcomeState,
    animate: Boolean,
    confetti: @Composable (Modifier) -> Unit,
) {
    // Remembered, so recompositions don't reset the fade. With animate off, both start fully
    // shown. Turning animate on later animates from 1 to 1, so nothing visibly fades.
    val greetingAlpha = remember { Animatable(if (animate) 0f else 1f) }
    val invitationAlpha = remember { Animatable(if (animate) 0f else 1f) }
    if (animate) {
        // Each effect starts once when the overlay enters the composition. The greeting fades in
        // over 0 to 1500 ms; the invitation starts at 1000 ms and is fully shown at 2500 ms.
        LaunchedEffect(Unit) { greetingAlpha.animateTo(1f, tween(1500, delayMillis = 0)) }
        LaunchedEffect(Unit) { invitationAlpha.animateTo(1f, tween(1500, delayMillis = 1000)) }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(WelcomeBg)
            .blockTouches(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = state.greeting,
                modifier = Modifier.alpha(greetingAlpha.value),
                style = signUpStyle(FontWeight.ExtraBold, 56.sp, Color.White),
            )
            Text(
                text = state.invitation,
                modifier = Modifier
                    .padding(top = 32.dp)
                    .alpha(invitationAlpha.value),
                style = signUpStyle(FontWeight.Normal, 45.sp, Color.White)
                    .copy(textAlign = TextAlign.Start),
            )
        }
        // Placed last, so the confetti draws over the text. It fills the overlay and is moved up
        // 30 dp.
        confetti(Modifier.fillMaxSize().offset(y = (-30).dp))
    }
}

// Consumes every touch so the form beneath an overlay can't be used.
private fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}

// Replaces the first "emoji" marker in the text with the drawable, sized at 1.364x
// the font size and inset on the start and top by subtractPx pixels.
@Composable
private fun EmojiText(
    text: String,
    emoji: Int,
    subtractPx: Int,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // Only the first marker is replaced. Text without the marker skips the density and
    // inline-content work and draws as plain Text.
    val start = text.indexOf("emoji")
    if (start < 0) {
        Text(text = text, modifier = modifier, style = style)
        return
    }
    val density = LocalDensity.current
    // Going to pixels and back keeps the value in sp. A 56 sp style gives a square placeholder of
    // about 76.4 sp.
    val emojiSize = with(density) { (style.fontSize.toPx() * 1.364f).toSp() }
    val shift = with(density) { subtractPx.toDp() }
    // For "Hi emoji there", start is 3: "Hi " is kept, the marker becomes the inline slot, and "
    // there" follows. The id passed here must match the key in inlineContent.
    val annotated = buildAnnotatedString {
        append(text.substring(0, start))
        appendInlineContent("emoji", "[emoji]")
        append(text.substring(start + "emoji".length))
    }
    Text(
        text = annotated,
        modifier = modifier,
        style = style,
        inlineContent = mapOf(
            "emoji" to InlineTextContent(
                Placeholder(emojiSize, emojiSize, PlaceholderVerticalAlign.TextBottom),
            ) {
                // FillBounds stretches the image over the placeholder after the start and top
                // padding. With subtractPx 10, the image is 10 px narrower and shorter and sits
                // against the bottom-end of its slot.
                Image(
                    painter = painterResource(emoji),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(start = shift, top = shift),
                    contentScale = ContentScale.FillBounds,
                )
            },
        ),
    )
}
