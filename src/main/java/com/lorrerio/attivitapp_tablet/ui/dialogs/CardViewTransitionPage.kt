/*
 * Draws a white rounded card with a blue header, a prize icon, greeting and action texts, an
 * auto-sized title, and a row holding a show-prizes button and an exit button. Every shown value
 * comes from the CardViewTransitionState passed in, and the two callbacks run only on taps. The
 * exit button sits on a native ProgressView timer bar, hosted through AndroidView and fed from the
 * same state. One density check, isTvdpiOrLower, switches fonts and paddings across all the parts
 * together.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito
import com.lorrerio.restlibrary.view.ProgressView

private val HeaderBlue = Color(0xFF03A9F4)
private val ShowPrizesBackground = Color(0xFFF3F5F9)
/**
 * Both text colors are plain black at partial alpha: 0x80 is 128 of 255, about half, and 0xB3 is
 * 179 of 255, about 70 percent.
 */
private val ShowPrizesText = Color(0x80000000)
private val SubtitleColor = Color(0xB3000000)

/**
 * The cover painter sets the card's layout: its intrinsic pixel width becomes the card width, and
 * its intrinsic height becomes the header height when that height is usable.
 */
@Composable
fun CardViewTransitionPage(
    state: CardViewTransitionState,
    onShowPrizes: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    cover: Painter = painterResource(R.drawable.cover_prize),
) {
    // Read once here and passed down to PrizeTitle, so every size choice in the card follows the
    // same branch.
    val tvdpiOrLower = isTvdpiOrLower()
    val density = LocalDensity.current
    val prizeBgSize = cover.intrinsicSize
    // The intrinsic size is in pixels and is converted to dp with the current density, so a cover
    // 600 px wide at density 2 gives a 300 dp card.
    val bgWidthDp = with(density) { prizeBgSize.width.toDp() }
    // falls back to a fixed header height when the cover has no usable intrinsic height
    val bgHeightDp = with(density) { prizeBgSize.height.takeIf { it.isFinite() && it > 0f }?.toDp() } ?: 
        if (tvdpiOrLower) 205.dp else 180.dp
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(30.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.width(bgWidthDp),
        ) {
            // Children of a Box draw in order, so the cover composed after the icon paints above
            // it. clipToBounds keeps the rotated icon and the unscaled, top-start cover from
            // drawing past the header's bounds.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bgHeightDp)
                    .background(HeaderBlue)
                    .clipToBounds(),
            ) {
                // prize icon
                if (state.prizeImage != null) {
                    // A non-null prizeImage is drawn as a bitmap, with the same placement and 20
                    // degree tilt as the drawable fallback below.
                    Image(
                        bitmap = state.prizeImage,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 25.dp)
                            .size(50.dp)
                            .rotate(20f),
                    )
                } else {
                    // With no prizeImage, a bundled drawable takes the same 50 dp slot, so the
                    // header layout does not change.
                    Image(
                        painter = painterResource(R.drawable.stat_unipoint),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 25.dp)
                            .size(50.dp)
                            .rotate(20f),
                    )
                }
                // background
                Image(
                    painter = cover,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopStart),
                    contentScale = ContentScale.None,
                    alignment = Alignment.TopStart
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 22.dp, top = 10.dp, end = 22.dp, bottom = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The greeting uses fixed sizes (37 sp on tvdpi-or-lower screens, 30 sp
                // otherwise), so a long greeting wraps instead of shrinking.
                BasicText(
                    text = state.greeting,
                    modifier = Modifier.padding(top = if (tvdpiOrLower) 6f.dp else 4f.dp),
                    style = TextStyle(
                        color = Color.Black,
                        fontFamily = nunito,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = if (tvdpiOrLower) 37.sp else 30.sp,
                        textAlign = TextAlign.Center
                    ),
                )

                BasicText(
                    text = state.actionText,
                    modifier = Modifier.padding(top = if (tvdpiOrLower) 2f.dp else 1f.dp),
                    style = TextStyle(
                        color = SubtitleColor,
                        fontFamily = nunito,
                        fontWeight = FontWeight.Normal,
                        fontSize = 19.sp,
                        textAlign = TextAlign.Center
                    ),
                )

                // Unlike the greeting, the title shrinks to fit inside its 12 dp side insets; see
                // PrizeTitle.
                PrizeTitle(
                    text = state.title,
                    tvdpiOrLower = tvdpiOrLower,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 12.dp,
                            top = if (tvdpiOrLower) 17f.dp else 16f.dp,
                            end = 12.dp,
                            bottom = if (tvdpiOrLower) 21f.dp else 18f.dp,
                        ),
                )

                // Both buttons take weight 1f, so after the 24 dp gap they split the remaining
                // width equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(if (tvdpiOrLower) 0.dp else 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The clip comes before background and clickable, so both the fill and the
                    // press ripple follow the 32 dp pill shape. Padding comes after clickable, so
                    // the whole pill stays tappable.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(64.dp)
                            .clip(RoundedCornerShape(32.dp))
                            .background(ShowPrizesBackground)
                            .clickable(onClick = onShowPrizes)
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        ButtonLabel(
                            text = stringResource(R.string.tapp_show_prize),
                            color = ShowPrizesText,
                        )
                    }

                    ExitBar(
                        state = state,
                        onExit = onExit,
                        modifier = Modifier
                            .weight(1f),
                    )
                }
            }
        }

    }
}

/**
 * StepBased auto-size tries font sizes in 2 sp steps between max and min and uses the largest one
 * that fits in two lines. Outside tvdpi-or-lower the candidates are 30, 28 and so on down to 18
 * sp. If even the minimum overflows, the text is cut with an ellipsis.
 */
@Composable
private fun PrizeTitle(
    text: String,
    tvdpiOrLower: Boolean,
    modifier: Modifier = Modifier,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = Color.Black,
            fontFamily = nunito,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        ),
        autoSize = TextAutoSize.StepBased(
            minFontSize = if (tvdpiOrLower) 22.sp else 18.sp,
            maxFontSize = if (tvdpiOrLower) 37.sp else 30.sp,
            stepSize = 2.sp
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

/**
 * Button text shrinks from 20 sp to 14 sp in 1 sp steps to stay on one line, and is then
 * ellipsized if it still does not fit.
 */
@Composable
private fun ButtonLabel(
    text: String,
    color: Color,
) {
    BasicText(
        text = text,
        style = TextStyle(
            color = color,
            fontFamily = nunito,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        ),
        autoSize = TextAutoSize.StepBased(
            minFontSize = 14.sp,
            maxFontSize = 20.sp,
            stepSize = 1.sp
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Stacks the timer bar under a transparent clickable layer that holds the white exit label. The
 * label is readable only where the bar's own colors lie behind it.
 */
@Composable
private fun ExitBar(
    state: CardViewTransitionState,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(64.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once per view instance. The update block runs on the first composition
        // and again when the state values it reads change. In update, timerStarted only moves the
        // view to START; a false value leaves the view's current state as it is.
        AndroidView(
            factory = { context ->
                ProgressView(context).apply {
                    // keeps the progress bar sized to the view's laid-out width
                    addOnLayoutChangeListener {
                            // Only the left and right edges are used: a layout with l = 0 and r =
                            // 300 passes a width of 300 px to setSize on every layout pass.
                            view, l, t, r, b, ol, ot, or, ob->
                        val width = r - l
                        (view as ProgressView).setSize(width)
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            update = { progressView ->
                progressView.setTotalTime(state.timeoutMillis)
                progressView.setBackgroundColor(state.barColor.toArgb())
                progressView.setProgressPaintColor(state.barFillColor.toArgb())
                if (state.timerStarted)
                    progressView.setCurrentState(ProgressView.State.START)
            },
        )
        // Composed after the AndroidView, so this box lies on top and receives the exit taps over
        // the whole 64 dp bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clickable(onClick = onExit)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            ButtonLabel(
                text = stringResource(R.string.tapp_exit_prize),
                color = Color.White,
            )
        }
    }
}
