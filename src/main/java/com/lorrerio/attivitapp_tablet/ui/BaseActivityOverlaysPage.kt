/*
 * Compose overlay screens: an unknown-tag error with contact lines and a confirm action, a
 * full-screen search pill with an optional circling lens, and an error card whose message can
 * carry an inline coin image. Each screen holds no state of its own beyond the lens animation, and
 * reports taps only through the callbacks it is given. SearchPillPage asks rememberLensShift for a
 * fresh offset on every animation frame. NfcDeviceErrorPage builds an annotated message and an
 * inline-content map that must use the same key, then draws its confirm action with PillButton.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Inline-content id used by [NfcDeviceErrorPage] for the coin image. */
private const val COIN_KEY = "coin"

/** Size of the inline coin in [NfcDeviceErrorPage], in px. */
const val NFC_ERROR_COIN_SIZE_PX = 30

/**
 * Index of the message character that [NfcDeviceErrorPage] replaces with the coin:
 *   message.substring(0, 77) + coin + message.substring(78)
 */
const val NFC_ERROR_COIN_INDEX = 77

/**
 * Renders the "unknown tag" screen with contact details and a confirm action.
 */
@Composable
fun NfcTagUnknownPage(
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Centered full-width error: black title + orange contact block, no card box.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.padding(16.dp),
    ) {
        // Uses the platform's default font family, unlike the contact lines and the other screens,
        // which use nunito.
        Text(
            text = stringResource(R.string.main_nfc_error),
            style = TextStyle(
                color = Color.Black,
                fontSize = 24.sp,
                textAlign = TextAlign.Center,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
        )
        // Converting 18.dp to sp divides by the font scale, so the contact text renders at 18dp
        // whatever text size the user has set.
        val contactStyle = TextStyle(
            fontFamily = nunito,
            fontWeight = FontWeight.ExtraBold,
            fontSize = with(LocalDensity.current) { 18.dp.toSp() },
            color = ContactOrange,
            platformStyle = PlatformTextStyle(includeFontPadding = true),
        )
        // Both contact lines share contactStyle and differ only in top spacing: 20dp above the
        // first, 8dp between them.
        Text(text = "info@shop.example", style = contactStyle, modifier = Modifier.padding(top = 20.dp))
        Text(text = "000 0000000", style = contactStyle, modifier = Modifier.padding(top = 8.dp))
        // Confirm action, right-aligned.
        Box(modifier = Modifier.align(Alignment.End)) {
            // The label comes from the platform's own "yes" string. The padding sits after
            // clickable, so the 16dp by 14dp area around the text also accepts taps.
            Text(
                text = stringResource(android.R.string.yes),
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    platformStyle = PlatformTextStyle(includeFontPadding = true),
                ),
                modifier = Modifier
                    .clickable(onClick = onConfirm)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            )
        }
    }
}

/**
 * Full-screen overlay with a centered message pill and an optional animated lens icon.
 */
@Composable
fun SearchPillPage(
    message: String,
    iconRes: Int,
    showLens: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    // Tapping anywhere on the full-screen area invokes onClick, without an indication.
    val tapModifier = if (onClick != null) {
        // The MutableInteractionSource is remembered so it survives recomposition. With indication
        // set to null, a tap shows no ripple over the whole screen.
        modifier.fillMaxSize().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        )
    } else {
        modifier.fillMaxSize()
    }
    // The tap modifier goes on this outer Box and not on the pill, so a tap anywhere on screen
    // calls onClick, not only a tap on the pill.
    Box(modifier = tapModifier, contentAlignment = Alignment.Center) {
        // Pill with the lens icon drawn over its top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            // A 58dp corner radius on a content-sized Surface gives fully rounded ends at this
            // pill's height.
            Surface(
                shape = RoundedCornerShape(58.dp),
                color = Color.White,
                shadowElevation = 2.dp,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(start = 16.dp, end = 42.dp, top = 8.dp, bottom = 8.dp),
                ) {
                    Image(
                        painter = painterResource(id = iconRes),
                        contentDescription = null,
                    )
                    // With maxLines 1 and Clip, a message wider than the space left is cut at the
                    // edge without an ellipsis. The pill grows with the text until it runs out of
                    // room.
                    Text(
                        text = message,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        style = TextStyle(
                            fontFamily = nunito,
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 34.sp,
                            color = Color.Black,
                            platformStyle = PlatformTextStyle(includeFontPadding = true),
                        ),
                        modifier = Modifier.padding(start = 32.dp),
                    )
                }
            }
            // The lens is drawn after the Surface in a TopStart Box, so it overlaps the pill and
            // sits above it.
            if (showLens) {
                // When animate is false, no infinite transition is created and the lens rests at
                // the 30dp by 30dp offset. rememberLensShift also returns zero at progress 0, so
                // the still lens sits where the animated one starts.
                val lensOffset = if (animate) rememberLensShift() else IntOffset.Zero
                Image(
                    painter = painterResource(id = R.drawable.lens_icon),
                    contentDescription = null,
                    modifier = Modifier
                        .offset(x = 30.dp, y = 30.dp)
                        .offset { lensOffset },
                )
            }
        }
    }
}

/** Lens loop: one linear lap per [LENS_LAP_MS], radius [LENS_RADIUS_PX], angle = (progress*360+90)deg. */
private const val LENS_RADIUS_PX = 10f
/**
 * Changing either constant changes the lens motion directly: a lap takes exactly this many
 * milliseconds, and the lens swings this many pixels from the circle's centre.
 */
private const val LENS_LAP_MS = 1000

/** Offset of the lens moving on a circle: 1000ms full revolution, linear easing, 10px radius. */
@Composable
private fun rememberLensShift(): IntOffset {
    // Progress runs linearly from 0 to 1 over each lap and then restarts. Angles 90° and 450° give
    // the same point, so the restart causes no visible jump.
    val transition = rememberInfiniteTransition(label = "lens")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = LENS_LAP_MS, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "lensProgress",
    )
    // Progress is mapped to degrees starting at 90°, then converted to radians. For example,
    // progress 0.25 gives 180°, which is π radians.
    val rad = (progress * 360f + 90f) * Math.PI.toFloat() / 180f
    val x = (cos(rad) * LENS_RADIUS_PX).roundToInt()
    // Subtracting the radius shifts the circle so it passes through the origin. Progress 0 gives
    // (0, 0), 0.25 gives (-10, -10) and 0.5 gives (0, -20), the highest point because y grows
    // downward.
    val y = (sin(rad) * LENS_RADIUS_PX - LENS_RADIUS_PX).roundToInt()
    return IntOffset(x, y)
}

/**
 * Fallback fill for the confirm button in NfcDeviceErrorPage when buttonColor is null.
 */
private val OrangeButton = Color(0xFFEC720B)
private val ButtonRipple = Color(0xFFB1B1B1)
/**
 * Colour of both contact lines in NfcTagUnknownPage.
 */
private val ContactOrange = Color(0xFFCF6E1B)

/**
 * Error dialog: white rounded card with a title, the message (optionally with an
 * inline coin image) and a confirm pill button.
 */
@Composable
fun NfcDeviceErrorPage(
    message: String,
    coin: ImageBitmap?,
    buttonColor: Color?,
    buttonTextColor: Color?,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When isTvdpiOrLower() returns true, the title, message and button spacing all switch to the
    // larger sizes chosen below.
    val isLarge = isTvdpiOrLower()
    // The same pixel count is converted twice. The dp value sizes the Image, and the sp value
    // sizes the text placeholder, because Placeholder takes its size as a text unit.
    val coinDp: Dp = with(LocalDensity.current) { NFC_ERROR_COIN_SIZE_PX.toDp() }
    val coinSp = with(LocalDensity.current) { NFC_ERROR_COIN_SIZE_PX.toSp() }
    // Build body annotated string with the coin inline content replacing the
    // character at NFC_ERROR_COIN_INDEX.
    val appendCoin = coin != null && message.length > NFC_ERROR_COIN_INDEX
    // The coin replaces a character only when coin is non-null and the message has at least 78
    // characters. For a 100-character message, that gives characters 0 to 76, then the coin, then
    // the 22 characters from index 78. Shorter messages are shown whole and no coin appears. The
    // "*" is the alternate text for the placeholder.
    val annotated = buildAnnotatedString {
        if (appendCoin) {
            append(message.substring(0, NFC_ERROR_COIN_INDEX))
            appendInlineContent(COIN_KEY, "*")
            append(message.substring(NFC_ERROR_COIN_INDEX + 1))
        } else {
            append(message)
        }
    }
    // The map key must equal the id passed to appendInlineContent, or the placeholder renders
    // empty. coin!! cannot fail here because appendCoin already requires coin to be non-null.
    val inlineContent = if (appendCoin) {
        mapOf(
            COIN_KEY to InlineTextContent(
                placeholder = Placeholder(
                    width = coinSp,
                    height = coinSp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.AboveBaseline,
                ),
                children = {
                    Image(
                        painter = BitmapPainter(coin!!),
                        contentDescription = null,
                        modifier = Modifier.height(coinDp).width(coinDp),
                    )
                },
            ),
        )
    } else {
        // An empty map keeps the Text call identical whether or not the coin is present.
        emptyMap()
    }

    // Both the Box and the Surface fill the size they are given, so the card's size comes from the
    // caller's modifier.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Surface(
            shape = RoundedCornerShape(32.dp),
            color = Color.White,
            shadowElevation = 2.dp,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The 96dp side padding narrows the message, so a long message wraps onto centred
            // lines well inside the card.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 96.dp, end = 96.dp, top = 32.dp, bottom = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.settings_ops),
                    style = TextStyle(
                        color = Color.Black,
                        fontFamily = nunito,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = if (isLarge) 37.sp else 30.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = true),
                    ),
                    modifier = Modifier.padding(top = if (isLarge) 22.dp else 18.dp),
                )
                Text(
                    text = annotated,
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = if (isLarge) 28.sp else 20.sp,
                        textAlign = TextAlign.Center,
                        platformStyle = PlatformTextStyle(includeFontPadding = true),
                    ),
                    inlineContent = inlineContent,
                    modifier = Modifier.padding(top = 22.dp),
                )
                // Null colours fall back to OrangeButton with white text. Each colour falls back
                // separately, so a caller can override just one of them.
                PillButton(
                    text = stringResource(R.string.ok_thanks),
                    color = buttonColor ?: OrangeButton,
                    textColor = buttonTextColor ?: Color.White,
                    onClick = onConfirm,
                    modifier = Modifier.padding(top = if (isLarge) 30.dp else 19.dp, bottom = 22.dp),
                )
            }
        }
    }
}

/**
 * Pill-shaped clickable box with a centered label.
 */
@Composable
private fun PillButton(
    text: String,
    color: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order of modifiers matters here. clip comes before background and clickable so the fill
    // and the ripple both keep the rounded shape. The padding comes after clickable so the whole
    // 300dp-wide pill accepts taps. A 64dp radius keeps the ends fully round at the minimum 48dp
    // height.
    Box(
        modifier = modifier
            .width(300.dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(64.dp))
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 21.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label has no maxLines, so a long label wraps inside the fixed 300dp width and the
        // pill grows taller.
        Text(
            text = text,
            style = TextStyle(
                color = textColor,
                fontFamily = nunito,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 20.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            ),
        )
    }
}
