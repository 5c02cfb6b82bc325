/*
 * Renders a promotional dialog page as a rounded white card with a header image and one of two
 * bodies underneath. PromoPage picks the header art (birthday or regular promo) and then either a
 * plain body (title, description, button) or a campaign body that wraps a four-unit countdown in a
 * border, with the description laid across the border's top edge. The animated birthday art comes
 * in as a composable slot, so the header can stack it over the static cover at the same size;
 * BirthdayGif fits that slot. All text goes through promoStyle. htmlToAnnotatedString turns HTML
 * into the bold-only AnnotatedString that the description parameter takes.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.graphics.Typeface
import android.text.style.StyleSpan
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito
import pl.droidsonroids.gif.GifImageView

/**
 * PromoBlue and BirthdayBlue are painted behind the header images, so they show through any
 * transparent areas of the drawables.
 */
private val PromoBlue = Color(0xFF3889C6)
val BirthdayBlue = Color(0xFF03A9F4)
private val PromoOrange = Color(0xFFEC720B)
private val CountdownBorder = Color(0xFF7E7E7E)

/**
 * The header image keeps this fixed size. Because the card column takes its widest child's width,
 * the card is at least this wide.
 */
private val PromoImageWidth = 663.75.dp
private val PromoImageHeight = 204.75.dp

// Image dimensions for the birthday variant — single source of truth for both
// the static background drawable and the animated GifImageView overlay.
val BirthdayImageWidth = 661.5.dp
val BirthdayImageHeight = 195.75.dp

/**
 * campaign only picks the body, and birthday only picks the header art, so both can be true at
 * once. countdown is read only when campaign is true, and birthdayGif is invoked only when
 * birthday is true.
 */
@Composable
fun PromoPage(
    title: String,
    description: AnnotatedString,
    buttonText: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    campaign: Boolean = false,
    birthday: Boolean = false,
    countdown: PromoCountdown = PromoCountdown(),
    // Draws the birthday GIF over the header image; receives the modifier to apply.
    birthdayGif: @Composable (Modifier) -> Unit = {},
) {
    // Computed once here and passed down, so both bodies switch to their larger text sizes
    // together when it returns true.
    val isTv = isTvdpiOrLower()

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Rounded white card; IntrinsicSize.Max sizes the column to its widest child.
        Surface(
            shape = RoundedCornerShape(32.dp),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.width(IntrinsicSize.Max),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header drops its bottom padding for campaigns, because the campaign body
                // supplies its own top spacing.
                PromoHeader(isCampaign = campaign, isBirthday = birthday, birthdayGif = birthdayGif)

                if (campaign) {
                    CampaignBody(
                        title = title,
                        description = description,
                        buttonText = buttonText,
                        countdown = countdown,
                        isTv = isTv,
                        onClose = onClose,
                    )
                } else {
                    GenericBody(
                        title = title,
                        description = description,
                        buttonText = buttonText,
                        isTv = isTv,
                        onClose = onClose,
                    )
                }
            }
        }
    }
}

@Composable
private fun PromoHeader(
    isCampaign: Boolean,
    isBirthday: Boolean,
    birthdayGif: @Composable (Modifier) -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The birthday art is slightly narrower and shorter than the promo art, for example 661.5
        // × 195.75 dp against 663.75 × 204.75 dp. The size and the drawable are chosen together so
        // the FillBounds image is never distorted between variants.
        val w = if (isBirthday) BirthdayImageWidth else PromoImageWidth
        val h = if (isBirthday) BirthdayImageHeight else PromoImageHeight
        Image(
            painter = painterResource(
                if (isBirthday) R.drawable.cover_birthday_img else R.drawable.dialog_promo
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = if (isCampaign) 0.dp else 10.dp)
                .size(width = w, height = h)
                .background(if (isBirthday) BirthdayBlue else PromoBlue),
            contentScale = ContentScale.FillBounds,
        )
        // The slot is drawn after the Image, so it sits on top of it. Both are TopCenter-aligned
        // and share the birthday size, so the GIF covers the static cover exactly.
        if (isBirthday) {
            // Birthday GIF overlay, with 10 dp bottom padding
            birthdayGif(Modifier.padding(bottom = 10.dp))
        }
    }
}

/**
 * Animated birthday GIF (R.drawable.cover_birthday) shown through a GifImageView, sized to
 * [BirthdayImageWidth] × [BirthdayImageHeight] so it matches the birthday cover image.
 */
@Composable
fun BirthdayGif(modifier: Modifier = Modifier) {
    // The factory runs once when the view is created, and there is no update block, so the
    // resource and scale type are set once. FIT_XY stretches the GIF to the box, matching the
    // FillBounds static image beneath it.
    AndroidView(
        modifier = modifier.size(BirthdayImageWidth, BirthdayImageHeight),
        factory = { ctx ->
            GifImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                setImageResource(R.drawable.cover_birthday)
            }
        },
    )
}

@Composable
private fun GenericBody(
    title: String,
    description: AnnotatedString,
    buttonText: String,
    isTv: Boolean,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, top = 10.dp, end = 22.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title and description use larger sizes when isTv is true: 37/28 sp against 30/24 sp.
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            style = promoStyle(FontWeight.ExtraBold, if (isTv) 37.sp else 30.sp),
        )
        Text(
            text = description,
            modifier = Modifier.fillMaxWidth(),
            style = promoStyle(FontWeight.Normal, if (isTv) 28.sp else 24.sp),
        )
        // The only action is the button, and it just calls onClose, so pressing it dismisses the
        // dialog.
        PromoButton(
            text = buttonText,
            onClick = onClose,
            modifier = Modifier.padding(top = 34.dp, bottom = 22.dp),
        )
    }
}

@Composable
private fun CampaignBody(
    title: String,
    description: AnnotatedString,
    buttonText: String,
    countdown: PromoCountdown,
    isTv: Boolean,
    onClose: () -> Unit,
) {
    // The same size is shared by the legend text and the countdown unit labels, so they read as
    // one set of captions.
    val labelSize = if (isTv) 15.sp else 13.sp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            style = promoStyle(FontWeight.ExtraBold, 28.sp),
        )
        // The description gets a white background, so where it straddles the countdown border it
        // hides the grey line beneath it.
        LegendBox(
            legend = {
                Text(
                    text = description,
                    modifier = Modifier
                        .background(Color.White)
                        .padding(horizontal = 6.dp),
                    style = promoStyle(FontWeight.ExtraBold, labelSize),
                )
            },
            content = {
                CountdownBox(countdown = countdown, labelSize = labelSize)
            },
        )
        PromoButton(
            text = buttonText,
            onClick = onClose,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        )
    }
}

/**
 * Box whose [legend] sits across the top edge of [content], like a fieldset legend.
 */
@Composable
private fun LegendBox(
    legend: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The measure code reads children by index: content is 0 and legend is 1. Emitting the legend
    // second also makes it draw over the content's border.
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) { content() }
            Box(contentAlignment = Alignment.TopStart) { legend() }
        },
    ) { measurables, constraints ->
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val contentPlaceable = measurables[0].measure(looseConstraints)
        val legendPlaceable = measurables[1].measure(looseConstraints)
        // The content starts halfway down the legend so the legend straddles its top edge
        val top = legendPlaceable.height / 2
        // Example: content 300 × 100 px and legend 200 × 20 px give top = 10 and a 300 × 110
        // layout. The content is placed at (0, 10) and the legend at (50, 0), so the legend sits
        // on the border line at y = 10.
        val width = maxOf(contentPlaceable.width, legendPlaceable.width)
        layout(width, contentPlaceable.height + top) {
            contentPlaceable.placeRelative((width - contentPlaceable.width) / 2, top)
            legendPlaceable.placeRelative((width - legendPlaceable.width) / 2, 0)
        }
    }
}

@Composable
private fun CountdownBox(
    countdown: PromoCountdown,
    labelSize: TextUnit,
) {
    Row(
        modifier = Modifier
            .border(width = 2.dp, color = CountdownBorder, shape = RoundedCornerShape(16.dp))
            .padding(start = 16.dp, top = 9.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The values are strings shown as given, with no formatting or padding. The order is
        // always days : hours : minutes : seconds, with a colon between each.
        CountdownUnit(countdown.days, stringResource(R.string.days), labelSize)
        CountdownSeparator()
        CountdownUnit(countdown.hours, stringResource(R.string.hours), labelSize)
        CountdownSeparator()
        CountdownUnit(countdown.minutes, stringResource(R.string.minutes), labelSize)
        CountdownSeparator()
        CountdownUnit(countdown.seconds, stringResource(R.string.seconds), labelSize)
    }
}

@Composable
private fun CountdownUnit(
    value: String,
    label: String,
    labelSize: TextUnit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            modifier = Modifier.padding(horizontal = 10.dp),
            style = promoStyle(FontWeight.ExtraBold, 28.sp),
        )
        Text(
            text = label,
            modifier = Modifier.layout { measurable, constraints ->
                // Pull the label up by 6 dp, like a negative top padding.
                val placeable = measurable.measure(constraints)
                // Height is reduced by the same amount as the upward shift, so the column shrinks
                // too. At 2x density the offset is 12 px: a 40 px label reports 28 px and is drawn
                // starting 12 px higher, tucking it under the value.
                val offsetPx = 6.dp.roundToPx()
                layout(placeable.width, placeable.height - offsetPx) {
                    placeable.placeRelative(0, -offsetPx)
                }
            },
            style = promoStyle(FontWeight.ExtraBold, labelSize),
        )
    }
}

@Composable
private fun CountdownSeparator() {
    // Unlike padding, offset moves only the drawing and not the measured size. The 1 dp lift
    // therefore nudges the colon without changing the row's height.
    Text(
        text = ":",
        modifier = Modifier
            .offset(y = (-1).dp)
            .padding(horizontal = 10.dp),
        style = promoStyle(FontWeight.ExtraBold, 28.sp),
    )
}

@Composable
private fun PromoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Order matters here: clipping before background and clickable keeps both the fill and the
    // press ripple inside the pill shape. The final padding is inside the clickable area, so the
    // whole 300 dp pill responds to taps.
    Box(
        modifier = modifier
            .width(300.dp)
            .clip(RoundedCornerShape(64.dp))
            .background(PromoOrange)
            .clickable(onClick = onClick)
            .padding(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = promoStyle(FontWeight.ExtraBold, 20.sp, color = Color.White),
        )
    }
}

/**
 * Every text in the page is centered Nunito; the colour defaults to black, and only the button
 * passes white.
 */
private fun promoStyle(
    fontWeight: FontWeight,
    fontSize: TextUnit,
    color: Color = Color.Black,
): TextStyle = TextStyle(
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = nunito,
    textAlign = TextAlign.Center,
)

/**
 * Converts an HTML string into an [AnnotatedString]. Only bold StyleSpans (bold and
 * bold-italic) are kept, rendered as bold text; the markup itself is stripped by [HtmlCompat].
 */
fun htmlToAnnotatedString(html: String): AnnotatedString {
    // Legacy mode separates block elements with blank lines, which leaves trailing newlines at the
    // end of the result.
    val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    return buildAnnotatedString {
        // fromHtml() appends a trailing newline per HTML block; trim for a single-line render.
        append(spanned.toString().trimEnd('\n'))
        // Spans come from the untrimmed text, so their offsets can run past the trimmed length.
        // For example, a span ending at 12 on a 10-character result is clamped to 10 so addStyle
        // gets a valid range.
        for (span in spanned.getSpans(0, spanned.length, StyleSpan::class.java)) {
            // Italic-only StyleSpans and every other span type are dropped, and bold-italic is
            // rendered as plain bold.
            if (span.style == Typeface.BOLD || span.style == Typeface.BOLD_ITALIC) {
                val start = spanned.getSpanStart(span).coerceIn(0, length)
                val end = spanned.getSpanEnd(span).coerceIn(0, length)
                addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
            }
        }
    }
}
