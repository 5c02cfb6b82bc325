/*
 * Renders a numeric entry card in Jetpack Compose: a title, then either a phone field with a
 * tappable prefix and dashed placeholder marks or a centered amount field, a delete key, a 3x4
 * keypad and an optional policy note. None of these composables hold input state; the caller
 * passes the current text, feedback, prefix and save visibility, receives every key press, delete,
 * save, prefix tap and close through callbacks, and recomposes with new values. NumberPage wraps
 * NumberEntryBody in a white rounded card with a close button overlaid at its top-end corner.
 * Sizes switch on isTvdpiOrLower(), and text styles come from fieldStyle and numberStyle.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.min

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * The card's clip uses this shape, so it also rounds the outer corner of CloseButton, which only
 * rounds its own bottom-start corner.
 */
private val CardShape = RoundedCornerShape(32.dp)
private val KeyShape = RoundedCornerShape(10.dp)

private val GrayText = Color(0xFF474747)
private val EditTextStroke = Color(0xFFCCCCCC)
private val Red = Color(0xFFFF0000)
private val GreenDark = Color(0xFF198038)
private val GreenLight = Color(0xFF53C258)
private val SubtitleColor = Color(0xB3000000)
private val CloseShade = Color(0x58000000)
private val KeyStroke = Color(0x63000000)
private val KeyRipple = Color(0xC3000000)

/**
 * Drawn only as transparent text to obtain character positions for the dash marks; in the grouped
 * form indices 3 and 7 are spaces, which GhostDashes skips.
 */
private const val GHOST_PLAIN = "3888665987"
private const val GHOST_ITALIAN = "388 866 5987"

@Composable
fun NumberPage(
    title: String,
    phone: Boolean,
    text: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    saveVisible: Boolean,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onPrefixClick: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When true, the card widens from 380dp to 420dp and the title grows from 18sp to 22sp.
    val tvdpi = isTvdpiOrLower()
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Padding comes before clip and background, so the 5dp vertical gap stays outside the
        // white rounded area.
        Box(
            modifier = Modifier
                .padding(vertical = 5.dp)
                .width(if (tvdpi) 420.dp else 380.dp)
                .clip(CardShape)
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    style = numberStyle(
                        FontWeight.ExtraBold,
                        if (tvdpi) 22.sp else 18.sp,
                        Color.Black
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, top = 16.dp, end = 8.dp)
                )
                NumberEntryBody(
                    phone = phone,
                    text = text,
                    feedback = feedback,
                    prefix = prefix,
                    ghostItalian = ghostItalian,
                    saveVisible = saveVisible,
                    onDigit = onDigit,
                    onDelete = onDelete,
                    onSave = onSave,
                    onPrefixClick = onPrefixClick
                )
            }
            // Declared after the Column, so it draws over the title row instead of pushing content
            // down; the TopEnd alignment places it where the card clip rounds it.
            CloseButton(onClose = onClose, modifier = Modifier.align(Alignment.TopEnd))
        }
    }
}

/**
 * Shared entry layout: field row with the delete key overlaid, keypad, then the policy note only
 * when both phone and showPolicy are true. compact lowers the outer vertical padding and keypad
 * top gap from 16dp to 10dp and tightens key padding.
 */
@Composable
fun NumberEntryBody(
    phone: Boolean,
    text: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    saveVisible: Boolean,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onPrefixClick: () -> Unit,
    modifier: Modifier = Modifier,
    showPolicy: Boolean = true,
    compact: Boolean = false
) {
    val tvdpi = isTvdpiOrLower()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = if (compact) 10.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (phone) {
                PhoneField(text, feedback, prefix, ghostItalian, onPrefixClick)
            } else {
                AmountField(text)
            }
            // A sibling in the same Box, so it sits over the field's right end and takes no width
            // from it.
            DeleteKey(onDelete = onDelete, modifier = Modifier.align(Alignment.CenterEnd))
        }
        NumberPad(
            saveVisible = saveVisible,
            onDigit = onDigit,
            onSave = onSave,
            compact = compact,
            modifier = Modifier.padding(top = if (compact) 10.dp else 16.dp)
        )
        if (phone && showPolicy) {
            Text(
                text = stringResource(R.string.phone_policy),
                style = numberStyle(
                    FontWeight.Normal,
                    if (tvdpi) 12.sp else 11.sp,
                    SubtitleColor
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
            )
        }
    }
}

@Composable
private fun CloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(bottomStart = 32.dp))
            .background(CloseShade)
            .clickable(onClick = onClose)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.drawable.x_icon),
            contentDescription = null,
            modifier = Modifier.size(35.dp),
            contentScale = ContentScale.FillBounds
        )
    }
}

/**
 * INITIAL and NEUTRAL get a thin gray stroke, INVALID and VALID a 3dp red or dark green stroke;
 * the `when` is exhaustive, so a new PhoneFeedback value must be added here.
 */
private fun fieldBorder(feedback: PhoneFeedback): Pair<Dp, Color> = when (feedback) {
    PhoneFeedback.INITIAL -> 1.dp to EditTextStroke
    PhoneFeedback.NEUTRAL -> 1.dp to GrayText
    PhoneFeedback.INVALID -> 3.dp to Red
    PhoneFeedback.VALID -> 3.dp to GreenDark
}

@Composable
private fun PhoneField(
    text: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    onPrefixClick: () -> Unit
) {
    val tvdpi = isTvdpiOrLower()
    val (stroke, strokeColor) = fieldBorder(feedback)
    // INITIAL and INVALID use a 14dp radius; NEUTRAL and VALID use 16dp.
    val shape = RoundedCornerShape(
        when (feedback) {
            PhoneFeedback.INITIAL,
            PhoneFeedback.INVALID -> 14.dp
            else -> 16.dp
        }
    )
    val textStartPadding = if (tvdpi) 86.dp else 90.dp
    val textEndPadding = if (tvdpi) 56.dp else 52.dp
    val textTopPadding = if (tvdpi) 20.dp else 18.dp
    val textBottomPadding = if (tvdpi) 14.dp else 12.dp
    val fontSize = if (tvdpi) 30.sp else 26.sp
    val style = fieldStyle(fontSize, tvdpi)

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // INVALID and VALID leave the background transparent; NEUTRAL swaps fieldBorder's 1dp for
        // a hairline stroke.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = if (tvdpi) 2.dp else 0.dp)
                .background(
                    if (feedback == PhoneFeedback.INVALID || feedback == PhoneFeedback.VALID)
                        Color.Transparent
                    else
                        Color.White,
                    shape
                )
                .border(
                    if (feedback == PhoneFeedback.NEUTRAL) Dp.Hairline else stroke,
                    strokeColor,
                    shape
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Viewport for the typed number: the start padding leaves room for the overlaid prefix
            // row, and clipToBounds hides whatever the custom layout shifts past the left edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = textStartPadding,
                        top = textTopPadding,
                        bottom = textBottomPadding
                    )
                    .clipToBounds()
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            constraints.copy(maxWidth = Constraints.Infinity)
                        )
                        layout(constraints.maxWidth, placeable.height) {
                            val overflow = constraints.maxWidth - placeable.width
                            placeable.placeRelative(min(0, overflow), 0)
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                Text(text = text, style = style, softWrap = false, maxLines = 1)
            }
            // Gets the same style and start/top paddings as the typed text, so its glyph
            // positions, and therefore the dashes, line up under the digits.
            GhostDashes(
                italian = ghostItalian,
                style = style,
                start = textStartPadding,
                top = textTopPadding,
                end = textEndPadding,
                bottom = textBottomPadding,
                modifier = Modifier.align(Alignment.BottomStart)
            )
        }
        // matchParentSize overlays the prefix and divider on the field without adding to its size;
        // textStartPadding (86dp or 90dp) keeps typed digits clear of them.
        Row(
            modifier = Modifier
                .matchParentSize()
                .padding(start = if (tvdpi) 10.dp else 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The whole prefix-plus-arrow area is one click target that calls onPrefixClick.
            Row(
                modifier = Modifier
                    .clickable(onClick = onPrefixClick)
                    .padding(end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = prefix,
                    style = TextStyle(
                        color = GrayText,
                        fontSize = if (tvdpi) 26.sp else 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = nunito,
                        platformStyle = PlatformTextStyle(includeFontPadding = true)
                    )
                )
                Image(
                    painterResource(R.drawable.baseline_arrow_drop_down_24),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 2.dp)
                )
            }
            // A 1dp vertical divider that stretches to the field's full height because the Row
            // matches the parent size.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(GrayText)
            )
        }
    }
}

@Composable
private fun GhostDashes(
    italian: Boolean,
    style: TextStyle,
    start: Dp,
    top: Dp,
    end: Dp,
    bottom: Dp,
    modifier: Modifier = Modifier
) {
    // Holds the last text layout so drawBehind, which runs after layout, can read glyph positions;
    // while null, the lambda returns early and no dashes are drawn.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val ghost = if (italian) GHOST_ITALIAN else GHOST_PLAIN
    Text(
        text = ghost,
        style = style.copy(color = Color.Transparent),
        softWrap = false,
        maxLines = 1,
        onTextLayout = { layout.value = it },
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // drawBehind sits before padding in the chain, so its canvas covers the whole
                // composable while the text is offset by the padding, which is why start and top
                // are added to the layout's coordinates.
                val result = layout.value ?: return@drawBehind
                val baseline = top.toPx() + result.getLineBaseline(0)
                // Caps the dashes at 12: the plain placeholder gives 10 dashes and the grouped one
                // gives 12 positions, minus the two skipped spaces.
                val count = min(ghost.length, 12)
                for (index in 0 until count) {
                    if (italian && (index == 3 || index == 7)) continue
                    // Each dash starts 4px right of its character's leading edge and runs 20px
                    // along the first line's baseline; a character at 30px with start at 90px
                    // yields a dash from 124px to 144px.
                    val x = start.toPx() + result.getHorizontalPosition(index, true) + 4f
                    drawLine(
                        color = Color.Black,
                        start = Offset(x, baseline),
                        end = Offset(x + 20f, baseline),
                        strokeWidth = 4f
                    )
                }
            }
            .padding(start = start, top = top, end = end, bottom = bottom)
    )
}

@Composable
private fun AmountField(text: String) {
    // Uses a fixed 30sp field style with font padding and resets letter spacing to 0em, so only
    // the box padding depends on tvdpi.
    val tvdpi = isTvdpiOrLower()
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .border(1.dp, EditTextStroke, shape)
            .padding(if (tvdpi) 16.dp else 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = fieldStyle(30.sp, true).copy(letterSpacing = 0.em),
            maxLines = 1
        )
    }
}

@Composable
private fun RowScope.DigitKey(
    digit: Int,
    size: TextUnit,
    padding: Dp,
    onDigit: (Int) -> Unit
) {
    // weight(1f) gives each key an equal third of the row; clip comes before border and clickable,
    // so both the stroke and the ripple follow the rounded key shape.
    Box(
        modifier = Modifier
            .weight(1f)
            .clip(KeyShape)
            .border(Dp.Hairline, KeyStroke, KeyShape)
            .clickable(
                indication = ripple(color = KeyRipple),
                interactionSource = null
            ) { onDigit(digit) }
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        // Font padding is turned off here, so key height comes from the glyph box plus keyPadding.
        Text(digit.toString(), style = numberStyle(FontWeight.ExtraBold, size, Color.Black, false))
    }
}

@Composable
private fun DeleteKey(onDelete: () -> Unit, modifier: Modifier = Modifier) {
    // The end padding precedes size, giving a 53dp circular touch target inset 7dp from the field
    // edge; the inner 8dp padding leaves the icon 37dp square.
    Box(
        modifier = modifier
            .padding(end = 7.dp)
            .size(53.dp)
            .clip(CircleShape)
            .clickable(
                indication = ripple(color = Color(0x90000000)),
                interactionSource = null,
                onClick = onDelete
            )
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.drawable.icon_delete),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun NumberPad(
    saveVisible: Boolean,
    onDigit: (Int) -> Unit,
    onSave: () -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    val tvdpi = isTvdpiOrLower()
    val keyTextSize = if (tvdpi) 30.sp else 26.sp
    // compact uses 12dp or 9dp per side instead of 16dp or 12dp, which shortens every key and the
    // whole pad.
    val keyPadding = if (compact) {
        if (tvdpi) 12.dp else 9.dp
    } else {
        if (tvdpi) 16.dp else 12.dp
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Rows 0 to 2 produce row * 3 + column, so row 0 gives 1, 2, 3 and row 2 gives 7, 8, 9.
        repeat(3) { row ->
            PadRow {
                for (column in 1..3) {
                    DigitKey(row * 3 + column, keyTextSize, keyPadding, onDigit)
                }
            }
        }
        // Spacers on either side keep 0 in the middle column; when saveVisible is false the third
        // slot stays empty so 0 does not shift.
        PadRow {
            Spacer(Modifier.weight(1f))
            DigitKey(0, keyTextSize, keyPadding, onDigit)
            if (saveVisible) {
                // fillMaxHeight takes the row height that PadRow fixes from the digit key's
                // intrinsic height, so the save key matches the 0 key.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(KeyShape)
                        .background(GreenLight)
                        .clickable(
                            indication = ripple(color = KeyRipple),
                            interactionSource = null,
                            onClick = onSave
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Image(painterResource(R.drawable.yes_icon), contentDescription = null)
                }
            } else {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun PadRow(content: @Composable RowScope.() -> Unit) {
    // IntrinsicSize.Min fixes the row height to its tallest child's minimum intrinsic height,
    // which gives fillMaxHeight children a bounded target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = content
    )
}

/**
 * Extra-bold black text with 0.12em letter spacing, shared by the phone field, its placeholder and
 * the amount field.
 */
private fun fieldStyle(size: TextUnit, includeFontPadding: Boolean) = TextStyle(
    color = Color.Black,
    fontSize = size,
    fontWeight = FontWeight.ExtraBold,
    fontFamily = nunito,
    letterSpacing = 0.12.em,
    platformStyle = PlatformTextStyle(includeFontPadding = includeFontPadding)
)

/**
 * Centered text used for the title, policy note and key labels; font padding is on unless the
 * caller turns it off.
 */
private fun numberStyle(
    weight: FontWeight,
    size: TextUnit,
    color: Color,
    includeFontPadding: Boolean = true
) = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = nunito,
    textAlign = TextAlign.Center,
    platformStyle = PlatformTextStyle(includeFontPadding = includeFontPadding)
)
