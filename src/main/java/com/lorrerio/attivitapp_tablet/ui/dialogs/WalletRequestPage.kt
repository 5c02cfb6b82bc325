package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.text.style.URLSpan
import android.view.ContextThemeWrapper
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.attivitapp_tablet.view.FocusView
import com.lorrerio.restlibrary.ui.theme.nunito

/*
 * Renders the wallet request dialog as one rounded white card whose body is chosen by
 * `state.step`: a grid of amount tiles, a balance and history summary, a confirmation screen with
 * image, countdown and spinner, or a camera preview for QR scanning. All data comes in through
 * `WalletRequestState` and all user input goes out through the callbacks in
 * `WalletRequestActions`, so the composables hold no state except the pressed flag of each tile.
 * Text styling goes through `walletStyle`, and sizes switch on `isTvdpiOrLower()`. The file also
 * provides a helper that turns HTML terms into an `AnnotatedString` with styled links, and a
 * layout modifier that pulls content upward.
 */
private const val CLICK_THRESHOLD_MS = 800L

private val HeaderBlue = Color(0xFF002B4C)
private val GiftcardRed = Color(0xFFCB2A1A)
private val GiftcardRedDark = Color(0xFFAF2415)
private val TileBlue = Color(0xFF014F72)
private val TileBlueDark = Color(0xFF023F5B)
private val TileGray = Color(0xFF6A6A6A)
private val TileGrayDark = Color(0xFF474646)
private val GreenDark = Color(0xFF198038)
private val TermsGray = Color(0xFF636363)
private val SubtitleBlack = Color(0xB3000000)
private val WarningGray = Color(0xFFE3E3E3)
private val ProgressTrack = Color(0xFFECECEC)
private val ProgressFill = Color(0xFF4BBE3D)
private val CloseButtonBackground = Color(0x58000000)

private val Orange = Color(0xFFEC720B)

/**
 * Builds every text style in the file from one place, using the nunito family. It defaults to
 * black, centered text, so callers only pass colour or alignment when they differ.
 */
private fun walletStyle(
    weight: FontWeight,
    size: TextUnit,
    color: Color = Color.Black,
    textAlign: TextAlign = TextAlign.Center
) = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = nunito,
    textAlign = textAlign
)

/**
 * Entry point for the dialog. It picks the body for the current step and overlays an optional
 * close button on top of it.
 */
@Composable
fun WalletRequestPage(
    state: WalletRequestState,
    actions: WalletRequestActions,
    modifier: Modifier = Modifier,
    animate: Boolean = true
) {
    // Computed once here and passed down, so every step uses the same density check when choosing
    // font sizes and paddings.
    val tvdpi = isTvdpiOrLower()
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The card fills the full height only on the QR step, where the camera preview needs the
        // space. On the other steps it wraps its content.
        Surface(
            Modifier
                .fillMaxWidth()
                .then(if (state.step == WalletStep.QR) Modifier.fillMaxHeight() else Modifier),
            shape = RoundedCornerShape(32.dp),
            color = Color.White
        ) {
            // Body and close button share this Box, so the close button is drawn over the
            // top-right corner of whichever body is shown.
            Box(contentAlignment = Alignment.TopStart) {
                when (state.step) {
                    WalletStep.AMOUNTS -> AmountsContent(state, tvdpi, actions)
                    // If `summary` is null, the SUMMARY step draws no body at all, and only the
                    // close button can appear.
                    WalletStep.SUMMARY -> state.summary?.let { SummaryContent(state, it, tvdpi, actions) }
                    WalletStep.CONFIRM -> ConfirmContent(state.confirm, tvdpi, animate)
                    WalletStep.QR -> QrContent(state.qrCountdown, actions)
                }
                if (state.closeVisible) {
                    // The background has only its bottom-start corner rounded, so the button fits
                    // into the card's top-right corner. The card's own 32 dp rounding clips the
                    // rest.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .background(CloseButtonBackground, RoundedCornerShape(bottomStart = 32.dp))
                            .clickable(onClick = actions.onClose)
                            .padding(16.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Image(painterResource(R.drawable.x_icon), null, Modifier.size(35.dp))
                    }
                }
            }
        }
    }
}

/**
 * First step. It shows a coloured header, then the tiles in rows, then the tappable terms text.
 * Giftcard mode swaps the blue header for red.
 */
@Composable
private fun AmountsContent(state: WalletRequestState, tvdpi: Boolean, actions: WalletRequestActions) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(if (state.giftcard) GiftcardRed else HeaderBlue)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                state.title,
                style = walletStyle(
                    FontWeight.ExtraBold,
                    if (tvdpi) 37.sp else 30.sp,
                    Color.White
                )
            )
            Text(
                state.rewards,
                Modifier.padding(top = 16.dp),
                style = walletStyle(FontWeight.Normal, if (tvdpi) 28.sp else 24.sp, Color.White)
            )
        }
        // Tiles per row depends on the count. For example, 4 tiles give 2 per row (two rows of 2),
        // while 5 tiles give 3 per row (a row of 3 and a row of 2).
        val perRow = if (state.tiles.size <= 4) 2 else 3
        Column(Modifier.padding(horizontal = 32.dp), horizontalAlignment = Alignment.Start) {
            state.tiles.chunked(perRow).forEach { row ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    row.forEach { tile ->
                        AmountTile(tile, state.giftcard, tvdpi, actions.onTile, Modifier.padding(4.dp))
                    }
                }
            }
        }
        // The whole terms line is the tap target and calls `actions.onTerms`, no matter which part
        // of the text is touched.
        Text(
            state.terms,
            Modifier
                .fillMaxWidth()
                .clickable(onClick = actions.onTerms)
                .padding(top = 16.dp, bottom = 16.dp),
            style = walletStyle(FontWeight.Normal, if (tvdpi) 15.sp else 13.sp, TermsGray)
        )
    }
}

/**
 * One amount button drawn as a raised slab. A darker layer sits under a face that is 4 dp shorter,
 * and while pressed the darker layer is hidden and the face moves down, so it looks pushed in.
 */
@Composable
private fun AmountTile(
    tile: WalletTile,
    giftcard: Boolean,
    tvdpi: Boolean,
    onTile: (WalletTile) -> Unit,
    modifier: Modifier = Modifier
) {
    // The pressed flag is the only local state in the file. The gesture handler writes it, and
    // recomposition reads it to move the face.
    val pressedState = remember { mutableStateOf(false) }
    val pressed = pressedState.value
    // In giftcard mode tiles are never drawn as disabled, whatever `tile.disabled` says.
    val disabled = tile.disabled && !giftcard
    val background = when {
        disabled -> TileGray
        giftcard -> GiftcardRed
        else -> TileBlue
    }
    val backgroundDark = when {
        disabled -> TileGrayDark
        giftcard -> GiftcardRedDark
        else -> TileBlueDark
    }
    val textColor = if (disabled) Color.White.copy(alpha = 0.50980395f) else Color.White
    val shape = RoundedCornerShape(14.dp)
    val pressOffset = if (pressed) 4.dp else 0.dp
    // The outer box is 130 dp tall, with the tile starting 10 dp down. That leaves room for the
    // "suggested" badge, which is aligned to the top and overlaps the tile's upper edge.
    Box(modifier.width(180.dp).height(130.dp)) {
        Box(
            Modifier
                .padding(top = 10.dp)
                .size(180.dp, 120.dp)
                .pointerInput(tile) {
                    // Each gesture sets pressed on first touch and always clears it when the
                    // pointer lifts or the gesture is cancelled.
                    awaitEachGesture {
                        awaitFirstDown()
                        pressedState.value = true
                        // Returns null when the gesture is cancelled, for example when the pointer
                        // leaves the bounds or another handler consumes it. In that case nothing
                        // fires.
                        val up = waitForUpOrCancellation()
                        pressedState.value = false
                        if (up != null) {
                            // This checks the tile's own flag, not the colour-level `disabled`
                            // value. A tile with `tile.disabled` set never calls `onTile`, even in
                            // giftcard mode.
                            if (!tile.disabled) {
                                up.consume()
                                onTile(tile)
                            }
                        }
                    }
                }
        ) {
            // The dark layer is drawn only while released. Together with the 4 dp top offset on
            // the face, it forms the visible edge of the slab.
            if (!pressed) {
                Box(Modifier.fillMaxSize().background(backgroundDark, shape))
            }
            Box(
                Modifier
                    .padding(top = pressOffset)
                    .fillMaxWidth()
                    .height(116.dp)
                    .background(background, shape),
                contentAlignment = Alignment.Center
            ) {
                // The content gets the same offset again, so the text moves down with the face
                // when pressed.
                Column(
                    Modifier.padding(top = pressOffset),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A custom tile shows a fixed label instead of an amount and subtitle.
                    if (tile.custom) {
                        Text(
                            stringResource(R.string.wallet_custom_amount),
                            style = tileStyle(if (tvdpi) 26.67.sp else 30.sp, textColor)
                        )
                    } else {
                        // The amount is followed by the euro sign, for example amount 20 renders
                        // as "20€".
                        Text("${tile.amount}\u20AC", style = tileStyle(50.sp, textColor))
                        tile.subtitle?.let {
                            // `pullUp(8.dp)` tucks the subtitle under the large amount text and
                            // shrinks the column by the same 8 dp.
                            Text(it, Modifier.pullUp(8.dp), style = walletStyle(FontWeight.Normal, 13.sp, textColor))
                        }
                    }
                }
            }
        }
        if (tile.suggested) {
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .background(GreenDark, RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    stringResource(R.string.wallet_suggested),
                    style = walletStyle(FontWeight.ExtraBold, 13.sp, Color.White)
                )
            }
        }
    }
}

/**
 * Second step. It shows a balance card and the recent history side by side, then an optional
 * warning and an optional action button.
 */
@Composable
private fun SummaryContent(
    state: WalletRequestState,
    summary: WalletSummaryState,
    tvdpi: Boolean,
    actions: WalletRequestActions
) {
    // This one padding value sets the margins of the title, the row, the warning and the button,
    // so the sections line up.
    val padding = if (tvdpi) 32.dp else 24.dp
    Column(
        Modifier
            .fillMaxWidth()
            .widthIn(min = 700.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.wallet_summary_title),
            Modifier.padding(start = padding, top = padding, end = padding),
            style = walletStyle(FontWeight.ExtraBold, if (tvdpi) 37.sp else 30.sp, textAlign = TextAlign.Start)
        )
        // The extra 2 dp on each side sets the row slightly inside the title's margins.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = padding + 2.dp,
                    top = padding,
                    end = padding + 2.dp,
                    bottom = if (tvdpi) 24.dp else 16.dp
                ),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Both columns take `weight(1f)`, so the card and the history split the row width
            // equally after their paddings.
            Column(
                Modifier
                    .padding(end = 8.dp)
                    .weight(1f)
                    .background(if (summary.grayCard) TileGray else TileBlueDark, RoundedCornerShape(12.dp))
                    .padding(26.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(R.string.wallet_credit),
                    style = walletStyle(FontWeight.Normal, 19.sp, Color.White, TextAlign.Start)
                )
                Text(
                    summary.balance,
                    style = walletStyle(FontWeight.ExtraBold, if (tvdpi) 50.sp else 42.sp, Color.White, TextAlign.Start)
                )
                // With no expiry the text is empty and fully transparent, but it stays in the
                // layout, so the card keeps the same height with or without an expiry line.
                val expire = summary.expire
                Text(
                    expire ?: "",
                    Modifier.alpha(if (expire == null) 0f else 1f),
                    style = walletStyle(FontWeight.Normal, 19.sp, Color.White, TextAlign.Start)
                )
            }
            Column(
                Modifier
                    .padding(start = 28.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(R.string.wallet_last_histories),
                    Modifier.padding(bottom = 8.dp),
                    style = walletStyle(FontWeight.Normal, 19.sp, SubtitleBlack, TextAlign.Start)
                )
                val history = summary.history
                // A null history shows a spinner in place of the rows. An empty list shows only
                // the heading.
                if (history == null) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Spinner(Modifier.size(48.dp))
                    }
                } else {
                    // Rows flagged `positive` are drawn in green, and all others in black.
                    history.forEach { row ->
                        Text(
                            row.text,
                            Modifier.padding(vertical = 2.dp),
                            style = walletStyle(
                                FontWeight.ExtraBold,
                                18.sp,
                                if (row.positive) GreenDark else Color.Black,
                                TextAlign.Start
                            )
                        )
                    }
                }
            }
        }
        summary.warning?.let { warning ->
            Row(
                Modifier
                    .padding(start = padding, end = padding, bottom = if (tvdpi) 32.dp else 24.dp)
                    .fillMaxWidth()
                    .shadow(2.dp, RoundedCornerShape(26.dp))
                    .background(WarningGray, RoundedCornerShape(26.dp))
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painterResource(R.drawable.btn_alert),
                    null,
                    Modifier.padding(end = 14.dp).size(32.dp)
                )
                Text(warning, style = walletStyle(FontWeight.Normal, 14.5.sp, Color.Black, TextAlign.Start))
            }
        }
        if (summary.buttonVisible) {
            Box(
                Modifier.fillMaxWidth().padding(start = padding, end = padding, bottom = padding),
                contentAlignment = Alignment.Center
            ) {
                // The shadow is applied before the clip, so it follows the pill shape outside the
                // clipped area. The click ripple stays inside the pill.
                Box(
                    Modifier
                        .padding(start = 8.dp)
                        .shadow(2.dp, RoundedCornerShape(50))
                        .clip(RoundedCornerShape(50))
                        .background(state.buttonColor)
                        .clickable(onClick = actions.onCharge)
                        .padding(horizontal = 62.dp, vertical = 21.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        summary.buttonText,
                        style = walletStyle(FontWeight.ExtraBold, 20.sp, state.buttonTextColor)
                    )
                }
            }
        }
    }
}

/**
 * Third step. It shows an optional image, a title, an optional description, an optional spinner
 * and an optional countdown, stacked and centered.
 */
@Composable
private fun ConfirmContent(state: WalletConfirmState, tvdpi: Boolean, animate: Boolean) {
    Column(
        Modifier
            .fillMaxWidth()
            .widthIn(min = 700.dp)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val image = state.image
        when (image) {
            WalletImage.NONE -> Unit
            WalletImage.HOURGLASS, WalletImage.SPINNING_HOURGLASS, WalletImage.OK -> {
                // The hourglass rotates only for SPINNING_HOURGLASS and only when `animate` is
                // true. Otherwise the angle is 0 and the image is static.
                val angle = if (image == WalletImage.SPINNING_HOURGLASS && animate) {
                    val transition = rememberInfiniteTransition(label = "hourglass")
                    // One full turn from 0 to 360 degrees every 700 ms at constant speed,
                    // restarting at 0 so the spin never reverses.
                    val value by transition.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(700, easing = LinearEasing),
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "hourglassAngle"
                    )
                    value
                } else {
                    0f
                }
                // OK shows the ok drawable. Both hourglass cases share the hourglass drawable and
                // differ only in rotation.
                Image(
                    painter = painterResource(if (image == WalletImage.OK) R.drawable.ok else R.drawable.hourglass),
                    contentDescription = null,
                    modifier = Modifier.size(126.dp).padding(6.dp).graphicsLayer { rotationZ = angle }
                )
            }
            WalletImage.GIFTCARD_TAP, WalletImage.GIFTCARD_CHECK -> {
                Image(
                    painterResource(
                        if (image == WalletImage.GIFTCARD_TAP) R.drawable.giftcard_tap else R.drawable.giftcard_check
                    ),
                    null
                )
            }
        }
        // A hidden title is made transparent rather than removed, so the elements below do not
        // jump when it appears.
        Text(
            state.title,
            Modifier.padding(top = 52.dp).alpha(if (state.titleVisible) 1f else 0f),
            style = walletStyle(FontWeight.ExtraBold, if (tvdpi) 37.sp else 30.sp)
        )
        state.description?.let {
            Text(it, Modifier.padding(top = 16.dp), style = walletStyle(FontWeight.Normal, if (tvdpi) 28.sp else 24.sp))
        }
        if (state.sending) {
            Spinner(Modifier.size(135.dp))
        }
        // The progress bar and the remaining-time text appear together, and only when a countdown
        // is present.
        state.countdown?.let { countdown ->
            ProgressBar(countdown, Modifier.padding(start = 32.dp, top = 52.dp, end = 32.dp).fillMaxWidth())
            Text(
                countdown.time,
                style = walletStyle(FontWeight.ExtraBold, if (tvdpi) 37.sp else 30.sp)
            )
        }
    }
}

/**
 * Fourth step. It shows the camera preview on the left and the instructions plus a countdown bar
 * on the right.
 */
@Composable
private fun QrContent(countdown: WalletCountdown, actions: WalletRequestActions) {
    Row(
        Modifier.fillMaxSize().widthIn(min = 700.dp).padding(32.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Box(
            Modifier
                .padding(end = 16.dp)
                .size(300.dp)
                .shadow(2.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The `factory` runs once when the view is created, so `actions.onPreviewView`
            // receives the `PreviewView` once per view instance rather than on every
            // recomposition.
            AndroidView(
                factory = { context -> PreviewView(context).also(actions.onPreviewView) },
                modifier = Modifier.size(300.dp)
            )
            // Added after the preview in the same 300 dp box, so `FocusView` draws on top of the
            // camera image. The rounded clip on the parent applies to both.
            AndroidView(
                factory = { context -> FocusView(context) },
                modifier = Modifier.size(300.dp)
            )
        }
        // `weight(1f, fill = false)` limits the column to the space left over. `IntrinsicSize.Max`
        // sizes it to its widest child, so the progress bar spans the text width.
        Column(
            Modifier
                .padding(start = 16.dp)
                .weight(1f, fill = false)
                .width(IntrinsicSize.Max),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.giftcard_qrcode),
                Modifier.padding(top = 52.dp),
                style = walletStyle(FontWeight.ExtraBold, 27.sp)
            )
            Text(
                stringResource(R.string.giftcard_qrcode_desc),
                Modifier.padding(top = 16.dp),
                style = walletStyle(FontWeight.Normal, 22.sp)
            )
            ProgressBar(countdown, Modifier.padding(start = 32.dp, top = 52.dp, end = 32.dp).fillMaxWidth())
        }
    }
}

/**
 * Draws a 15 dp pill-shaped track with a green fill whose width is `progress / max` of the track.
 */
@Composable
private fun ProgressBar(countdown: WalletCountdown, modifier: Modifier = Modifier) {
    Box(
        modifier
            .height(15.dp)
            .clip(RoundedCornerShape(50))
            .background(ProgressTrack),
        contentAlignment = Alignment.TopStart
    ) {
        // The fraction is clamped to 0 to 1. For example, progress 30 of max 60 fills half the
        // track, and progress 90 of max 60 fills it fully.
        Box(
            Modifier
                .fillMaxWidth((countdown.progress.toFloat() / countdown.max.toFloat()).coerceIn(0f, 1f))
                .height(15.dp)
                .background(ProgressFill)
        )
    }
}

/**
 * Wraps a platform `ProgressBar` themed with `R.style.AnimatedDialog` through a
 * `ContextThemeWrapper`, so the indeterminate animation comes from that style.
 */
@Composable
private fun Spinner(modifier: Modifier) {
    val context = LocalContext.current
    AndroidView(
        factory = {
            android.widget.ProgressBar(ContextThemeWrapper(context, R.style.AnimatedDialog))
        },
        modifier = modifier
    )
}

/**
 * Tile numbers use a tight line height of 1.1 times the font size, for example 50 sp text gets 55
 * sp lines, which keeps the tile content compact.
 */
private fun tileStyle(size: TextUnit, color: Color) = walletStyle(FontWeight.ExtraBold, size, color)
    .copy(lineHeight = size * 1.1f)

/**
 * Parses HTML terms text and returns its plain text, with link ranges drawn orange and underlined.
 * Only the styling is carried over. The URLs from the spans are not attached to the result.
 */
fun walletTermsAnnotatedString(html: String): AnnotatedString {
    val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    // Trailing newlines, which the HTML conversion can leave at the end of block tags, are trimmed
    // so they do not add blank space below the text.
    val text = spanned.toString().trimEnd('\n')
    return buildAnnotatedString {
        append(text)
        // Each `URLSpan` range is clamped to the trimmed text length, because a span may reach
        // into the newlines that were just removed.
        spanned.getSpans(0, spanned.length, URLSpan::class.java).forEach { span ->
            val start = spanned.getSpanStart(span).coerceIn(0, text.length)
            val end = spanned.getSpanEnd(span).coerceIn(0, text.length)
            addStyle(
                SpanStyle(color = LinkOrange, textDecoration = TextDecoration.Underline),
                start,
                end
            )
        }
    }
}

private val LinkOrange = Color(0xFFF58220)

// Measures the content normally but reports it `amount` shorter and draws it shifted up by the same amount.
private fun Modifier.pullUp(amount: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The reported height shrinks by `amount`. For example, at density 2, 8 dp is 16 px, so a 40
    // px tall child reports 24 px and is placed at y = -16, drawing over the element above it.
    val adjustedHeight = placeable.height - amount.roundToPx()
    layout(placeable.width, adjustedHeight) {
        placeable.place(0, -amount.roundToPx())
    }
}
