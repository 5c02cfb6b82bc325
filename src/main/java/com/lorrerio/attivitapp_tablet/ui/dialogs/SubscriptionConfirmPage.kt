/*
 * Renders the subscription confirmation card for one SubscriptionConfirmState, switching between a
 * waiting layout and a purchased layout on state.purchased. While waiting, it shows a spinning
 * hourglass, a description, a progress bar filled from progress over max, and the caller's
 * timeText. Once purchased, it shows only the check icon and the title. The caller owns all state;
 * the card only reads it and reports taps on the corner button through onClose.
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Unfilled part of the progress bar, visible to the right of the fill.
 */
private val ProgressTrack = Color(0xFFECECEC)

private val ProgressFill = Color(0xFF4BBE3D)

/**
 * Translucent black behind the close icon, so the white card shows through it.
 */
private val CloseButtonBackground = Color(0x58000000)

/**
 * Subscription confirmation card: a white rounded surface with a status icon,
 * a title and, while not yet purchased, a description, a progress bar and a
 * remaining-time label, plus a close button in the top-right corner.
 */
@Composable
fun SubscriptionConfirmPage(
    state: SubscriptionConfirmState,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    animate: Boolean = true
) {
    // Text gets larger, not smaller, when this is true: for example, the title is 37.sp instead of
    // 30.sp.
    val lowDpi = isTvdpiOrLower()
    val titleSize = if (lowDpi) 37.sp else 30.sp
    val descriptionSize = if (lowDpi) 28.sp else 24.sp
    // Shared by the title and the remaining-time label so that both keep the same size and weight.
    val titleStyle = TextStyle(
        color = Color.Black,
        fontSize = titleSize,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunito
    )
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = Color.White
    ) {
        // The Column and the close button share this Box. The close button is declared last, so it
        // is drawn on top of the content.
        Box {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 36.dp, top = 30.dp, end = 36.dp, bottom = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The hourglass only spins while waiting for the purchase
                val rotation = if (!state.purchased && animate) {
                    // Linear easing with Restart turns the icon through a full 360 degrees every
                    // 700 ms. It then jumps from 360 back to 0, which looks identical, so the spin
                    // appears continuous.
                    val transition = rememberInfiniteTransition(label = "hourglass")
                    val angle by transition.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(700, easing = LinearEasing),
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "hourglassAngle"
                    )
                    angle
                } else {
                    // When purchased, or when animate is false, the icon stays upright and no
                    // transition is created.
                    0f
                }
                Image(
                    painter = painterResource(if (state.purchased) R.drawable.ok else R.drawable.hourglass),
                    contentDescription = null,
                    modifier = Modifier
                        .size(126.dp)
                        .padding(6.dp)
                        .graphicsLayer {
                            // Rotating in the graphics layer turns the drawing around its centre
                            // without changing the 126 dp layout slot.
                            rotationZ = rotation
                        }
                )

                Text(
                    text = stringResource(
                        if (state.purchased) R.string.subscription_purchased else R.string.subscription_ask_title
                    ),
                    modifier = Modifier.padding(top = 52.dp),
                    textAlign = TextAlign.Center,
                    style = titleStyle
                )
                // Description, progress bar and time label exist only before the purchase, so the
                // purchased card is shorter.
                if (!state.purchased) {
                    Text(
                        text = stringResource(R.string.subscription_ask_desc),
                        modifier = Modifier.padding(top = 16.dp),
                        style = TextStyle(
                            color = Color.Black,
                            fontSize = descriptionSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = nunito,
                            textAlign = TextAlign.Center
                        )
                    )
                    // The 50 percent corner shape rounds the track into a pill. The clip also
                    // trims the inner fill to that outline.
                    Box(
                        modifier = Modifier
                            .padding(start = 32.dp, top = 52.dp, end = 32.dp)
                            .fillMaxWidth()
                            .height(15.dp)
                            .clip(shape = RoundedCornerShape(50))
                            .background(ProgressTrack)
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(fraction = (state.progress.toFloat() / state.max).coerceIn(0f, 1f))
                                .height(15.dp)
                                .background(ProgressFill)
                        )
                    }
                    // Shown exactly as supplied, with no padding above it, directly under the bar.
                    Text(
                        text = state.timeText,
                        style = titleStyle
                    )
                }
            }
            // Padding is applied after clickable, so the whole 16 dp margin around the icon is
            // tappable. The rounded bottom-left corner shapes the dark tab in the card's top-right
            // corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(CloseButtonBackground, shape = RoundedCornerShape(bottomStart = 32.dp))
                    .clickable(onClick = onClose)
                    .padding(16.dp)
            ) {
                Image(painterResource(R.drawable.x_icon), contentDescription = null, modifier = Modifier.size(35.dp))
            }
        }
    }
}
