/*
 * Draws a centered white rounded card for a subscription prompt: a blue header with a light image
 * spinning behind a round avatar, then a fixed heading, the caller's title and description, and
 * two pill buttons that call onCancel or onConfirm. Each size or spacing is picked from one of two
 * fixed sets, depending on whether isTvdpiOrLower() returns true. subscriptionDescription builds
 * the AnnotatedString used as the description, with optional extra-bold ranges at fixed offsets
 * that shift with the number of digits in the price. The page holds no state of its own apart from
 * the rotation, and the callbacks leave dismissal to the caller.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Subscription overlay: a blue header with the customer avatar over a light burst,
 * followed by the title, the description and the cancel / confirm buttons.
 */
@Composable
fun SubscriptionPage(
    title: String,
    description: AnnotatedString,
    image: ImageBitmap?,
    goButtonColor: Color,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * When `true`, the light burst behind the avatar rotates continuously (one turn
     * every 4.5 seconds); when `false` it stays still.
     */
    animate: Boolean = true,
) {
    // Low-density screens get larger type, a larger avatar and adjusted spacing.
    val tvdpi = isTvdpiOrLower()
    // Each value is one of two fixed sizes; for example, the caller's title is 37.sp when
    // isTvdpiOrLower() is true and 30.sp otherwise.
    val titleNameSize = if (tvdpi) 37.sp else 30.sp
    val smallTextSize = if (tvdpi) 28.sp else 24.sp
    val avatarRaySize = if (tvdpi) 240.dp else 215.dp
    val avatarSize = if (tvdpi) 140.dp else 125.dp
    val descriptionTopPadding = if (tvdpi) 8.dp else 16.dp
    val buttonsTopPadding = if (tvdpi) 22.dp else 32.dp
    val buttonsBottomPadding = if (tvdpi) 12.dp else 14.dp

    // The outer box fills whatever area the modifier gives it and centers the card, so the card
    // itself is only as large as its content.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // IntrinsicSize.Max sizes the card to the widest child's maximum intrinsic width, so the
        // fillMaxWidth children stretch to that width and not to the screen. A long single-line
        // title or description therefore widens the whole card.
        Surface(
            modifier = Modifier
                .width(IntrinsicSize.Max),
            shape = RoundedCornerShape(32.dp),
            color = Color.White
        ) {
            Column {
                // Both images are centered in this box, and the avatar is declared second, so it
                // draws on top of the ray image.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(HeaderBlue),
                    contentAlignment = Alignment.Center
                ) {
                    // The light burst behind the avatar spins on a linear, restarting loop.
                    val rayAngle = if (animate) {
                        // The angle runs linearly from 0 to 360 over 4500 ms and then restarts;
                        // 360 and 0 give the same rotation, so there is no visible jump. At 1125
                        // ms, for example, the angle is 90.
                        val transition = rememberInfiniteTransition(label = "rays")
                        val angle by transition.animateFloat(
                            initialValue = 0f,
                            targetValue = 360f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(durationMillis = 4500, easing = LinearEasing),
                                repeatMode = RepeatMode.Restart,
                            ),
                            label = "raysAngle",
                        )
                        // The delegated state is read here, during composition, so the header
                        // recomposes on every animation frame while animate is true.
                        angle
                    } else {
                        0f
                    }
                    // graphicsLayer rotates only the drawing, so the laid-out size stays
                    // avatarRaySize. The ray image is larger than the avatar (215 vs 125 dp, or
                    // 240 vs 140 dp), so it sets the header's height.
                    Image(
                        painter = painterResource(R.drawable.avatar_raylight),
                        contentDescription = null,
                        modifier = Modifier
                            .size(avatarRaySize)
                            .graphicsLayer { rotationZ = rayAngle },
                    )
                    // When no bitmap is given, the default avatar drawable is shown instead.
                    val avatarPainterModel: Painter = if (image != null) {
                        BitmapPainter(image)
                    } else {
                        painterResource(R.drawable.default_user_avatar_m)
                    }
                    // Clipping to a circle with Crop scaling fills the whole circle; a non-square
                    // bitmap loses its overflow on the longer side.
                    Image(
                        painter = avatarPainterModel,
                        modifier = Modifier
                            .size(avatarSize)
                            .clip(CircleShape),
                        contentDescription = null,
                        contentScale = ContentScale.Crop
                    )
                }

                // There is no bottom padding here, because the button row supplies the space below
                // the content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 22.dp, top = 10.dp, end = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ){
                    // The heading comes from a string resource, while the caller's title is shown
                    // below it in the larger, extra-bold size.
                    Text(
                        text = stringResource(R.string.subscription_title),
                        modifier = Modifier.fillMaxWidth(),
                        style = TextStyle(color = Color.Black, fontSize = smallTextSize,
                            fontWeight = FontWeight.Bold, fontFamily = nunito,
                            textAlign = TextAlign.Center)
                    )
                    Text(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = if (tvdpi) 4.dp else 0.dp),
                        style = TextStyle(color = Color.Black, fontSize = titleNameSize,
                            fontWeight = FontWeight.ExtraBold, fontFamily = nunito,
                            textAlign = TextAlign.Center)
                    )
                    // Any spans in description, such as the ExtraBold ranges from
                    // subscriptionDescription, are applied over this normal-weight base style.
                    Text(
                        text = description,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = descriptionTopPadding),
                        style = TextStyle(color = Color.Black, fontSize = smallTextSize,
                            fontWeight = FontWeight.Normal, fontFamily = nunito,
                            textAlign = TextAlign.Center)
                    )

                    // When isTvdpiOrLower() is false, each button keeps its padded natural width
                    // and the pair is centered. When it is true, the weights 1 and 1.5 split the
                    // row's leftover width 2:3 between cancel and confirm.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = buttonsTopPadding, bottom = buttonsBottomPadding),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ){
                        // On the non-tvdpi layout the cancel button has 8 dp of bottom padding and
                        // confirm has none. With top alignment, the row's height follows the
                        // cancel button.
                        DialogButton(
                            text = stringResource(R.string.not_now),
                            background = GrayButton,
                            textColor = Color.Black,
                            horizontalPadding = 64.dp,
                            onClick = onCancel,
                            modifier = Modifier
                                .padding(end = 8.dp, bottom = if (tvdpi) 12.dp else 8.dp)
                                .then(if (tvdpi) Modifier.weight(1f) else Modifier))
                        DialogButton(
                            text = stringResource(R.string.subscription_ask),
                            background = goButtonColor,
                            textColor = Color.White,
                            horizontalPadding = if (tvdpi) 52.dp else 62.dp,
                            onClick = onConfirm,
                            modifier = Modifier
                                .padding(start = 8.dp, bottom = if (tvdpi) 12.dp else 0.dp)
                                .then(if (tvdpi) Modifier.weight(1.5f) else Modifier))
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped clickable label. The caller's modifier comes first, so its padding and
 * weight sit outside the shadow. The shadow is applied before the clip, so it is not cut off.
 * Clickable comes before the inner padding, so the whole pill is the touch target.
 * RoundedCornerShape(50) means 50 percent corners, which gives fully round ends.
 */
@Composable
private fun DialogButton(
    text: String,
    background: Color,
    textColor: Color,
    horizontalPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .shadow(elevation = 2.dp, shape = RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = 18.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = TextStyle(color = textColor, fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold, fontFamily = nunito,
                textAlign = TextAlign.Center)
        )
    }
}

/**
 * Keeps an offset within 0..text.length, so addStyle is never given an index past a short text.
 */
private fun subscriptionDescriptionClamp(index: Int, text: String): Int =
    index.coerceIn(0, text.length)

/**
 * With [italianEmphasis], makes two ranges of [text] extra-bold: from offset 27 up to 29
 * (30 when [price] has two or more digits), and from three characters after that to the end.
 * Offsets are clamped to the text length. Otherwise the text is returned unstyled.
 */
fun subscriptionDescription(
    text: String,
    price: Int,
    italianEmphasis: Boolean,
): AnnotatedString {
    // Without emphasis the string carries no spans at all.
    if (!italianEmphasis) return AnnotatedString(text)
    // A price above 9 has two or more digits (for non-negative prices). With price 5, bold covers
    // 27 until 29, then from 32 to the end; with price 12, it covers 27 until 30, then from 33 to
    // the end.
    val firstBoldEnd = if (price > 9) 30 else 29
    return buildAnnotatedString {
        append(text)
        val bold = SpanStyle(fontWeight = FontWeight.ExtraBold)
        addStyle(bold, subscriptionDescriptionClamp(27, text), subscriptionDescriptionClamp(firstBoldEnd, text))
        // If firstBoldEnd + 3 clamps to the text length, this range is empty. A text shorter than 27
        // characters gets two empty ranges and so shows no bold.
        addStyle(bold, subscriptionDescriptionClamp(firstBoldEnd + 3, text), text.length)
    }
}

private val HeaderBlue = Color(0xFF3889C6)   // header band behind the avatar
private val GrayButton = Color(0xFFF3F5F9)   // cancel button background
private val OrangeButton = Color(0xFFEC720B)
