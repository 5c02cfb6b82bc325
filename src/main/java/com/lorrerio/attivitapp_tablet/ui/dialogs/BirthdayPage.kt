/*
 * Renders a stateless birthday-entry screen in Jetpack Compose. The day, month and year strings
 * and the focused field come in from the caller, and touches go back out through onFieldTouched
 * and onBack, so the caller owns all input state and decides when the keyboard or subtitle shows.
 * BirthdayPage builds one fields lambda and hands it to either the profile layout or the dialog
 * layout, and each layout supplies its own text size and padding. Both layouts share the back
 * button, title, subtitle and the birthdayStyle text style, and the profile layout wraps the
 * caller's keyboard in a custom layout so the keyboard never sets the card width.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Colors are ARGB hex; SubtitleColor and BackButtonShade are translucent black, so whatever lies
 * beneath them shows through.
 */
private val Orange = Color(0xFFF58220)
private val FocusedFill = Color(0xFFFBE6D4)
private val HintGray = Color(0xFF4E4E4E)
private val SubtitleColor = Color(0xB3000000)
private val BackButtonShade = Color(0x58000000)
private val KeyboardBlue = Color(0xFF1D628A)
/**
 * Shared by both card layouts; the clip applies it to everything inside the card, including the
 * header image and the keyboard.
 */
private val CardShape = RoundedCornerShape(30.dp)

/**
 * Birthday date-entry page. [fromProfile] picks between a centered card with a cover image and a
 * full-height card; [keyboard] is shown below the fields while [keyboardVisible].
 */
@Composable
fun BirthdayPage(
    fromProfile: Boolean,
    day: String,
    month: String,
    year: String,
    focused: BirthdayField?,
    keyboardVisible: Boolean,
    subtitleVisible: Boolean,
    onFieldTouched: (BirthdayField) -> Unit,
    onBack: () -> Unit,
    keyboard: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    gif: @Composable (Modifier) -> Unit = { }
) {
    // The fields lambda captures the entry values and the callback, so each card only has to
    // choose the text size and inner padding.
    val fields = @Composable { titleSize: TextUnit, paddingH: Dp ->
        BirthdayFields(day, month, year, focused, titleSize, paddingH, onFieldTouched)
    }
    // The page fills the space it is given and centers the chosen card; the dialog card may be
    // larger than that space because it is measured unbounded.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (fromProfile) {
            ProfileCard(fields, keyboardVisible, onBack, keyboard)
        } else {
            DialogCard(fields, keyboardVisible, subtitleVisible, onBack, keyboard, gif)
        }
    }
}

/**
 * Dialog layout with a blue header holding the gif and cover image, then the title, fields and
 * optional subtitle, then the keyboard. The card width is the cover image width plus the
 * horizontal margin on both sides. On low-density screens the margin is zero, so the card is
 * exactly as wide as the image.
 */
@Composable
private fun DialogCard(
    fields: @Composable (TextUnit, Dp) -> Unit,
    keyboardVisible: Boolean,
    subtitleVisible: Boolean,
    onBack: () -> Unit,
    keyboard: @Composable (Modifier) -> Unit,
    gif: @Composable (Modifier) -> Unit
) {
    // Read once and reused for every size choice below, so all dimensions switch together between
    // the two sets.
    val tvdpi = isTvdpiOrLower()
    val padH = if (tvdpi) 0.dp else dimensionResource(R.dimen.activity_horizontal_margin)
    // unbounded = true lets the column take its computed width even when the incoming constraints
    // are narrower, so the card overflows rather than squeezing the image.
    Column(
        modifier = Modifier
            .wrapContentSize(Alignment.Center, unbounded = true)
            .width(BirthdayImageWidth + padH * 2f)
            .clip(CardShape)
            .background(Color.White)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(BirthdayBlue)
        ) {
            // The gif is drawn first and the cover image on top of it in the same Box, so the
            // image paints over the gif wherever the two overlap.
            Box(modifier = Modifier.padding(horizontal = padH)) {
                gif(Modifier)
                Image(
                    painter = painterResource(id = R.drawable.cover_birthday_img),
                    contentDescription = null,
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier.size(BirthdayImageWidth, BirthdayImageHeight)
                )
            }
            // Declared after the image so it draws above it, pinned to the header's top-end
            // corner; only its bottom-start corner is rounded.
            BackButton(
                onClick = onBack,
                shape = RoundedCornerShape(bottomStart = 32.dp),
                padding = if (tvdpi) 13.dp else 11.dp,
                iconSize = if (tvdpi) 40.dp else 35.dp,
                modifier = Modifier.align(Alignment.TopEnd)
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 8.dp,
                    end = 8.dp,
                    top = if (tvdpi) 10.dp else 6.dp,
                    bottom = 6.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // On low-density screens the title is forced onto one line at the larger size;
            // otherwise it may wrap.
            Title(
                text = stringResource(R.string.birthday_title),
                size = if (tvdpi) 37.sp else 30.sp,
                singleLine = tvdpi,
                modifier = Modifier.padding(bottom = if (tvdpi) 12.dp else 8.dp)
            )
            // Low-density screens get 24.sp text and 12.dp inner padding per field; other screens
            // get 23.sp and 9.dp.
            fields(if (tvdpi) 24.sp else 23.sp, if (tvdpi) 12.dp else 9.dp)
            if (subtitleVisible) {
                Subtitle(
                    modifier = Modifier.padding(
                        top = if (tvdpi) 16.dp else 12.dp,
                        bottom = if (tvdpi) 22.dp else 18.dp
                    )
                )
            }
        }
        // The keyboard adds height to the card only while it is visible, so the card grows and
        // shrinks as it toggles.
        if (keyboardVisible) {
            // Low-density screens show the keyboard without a backdrop; others put it on the blue panel.
            if (tvdpi) {
                Box(contentAlignment = Alignment.TopStart) { keyboard(Modifier) }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(KeyboardBlue),
                    contentAlignment = Alignment.Center
                ) { keyboard(Modifier) }
            }
        }
    }
}

/**
 * Profile layout: a full-height card whose width follows its text content. The subtitle is always
 * shown here, and the back button has its bottom-end corner rounded.
 */
@Composable
private fun ProfileCard(
    fields: @Composable (TextUnit, Dp) -> Unit,
    keyboardVisible: Boolean,
    onBack: () -> Unit,
    keyboard: @Composable (Modifier) -> Unit
) {
    // IntrinsicSize.Max asks each child for its max intrinsic width. The keyboard reports zero
    // through NoIntrinsicWidth, so the title, fields and subtitle alone set the card width.
    Column(
        modifier = Modifier
            .width(IntrinsicSize.Max)
            .fillMaxHeight()
            .clip(CardShape)
            .background(Color.White)
    ) {
        // The back button is overlaid at the top-end of this Box rather than placed in a row, so
        // its width is not added to the column's.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .padding(top = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Title(
                    text = stringResource(R.string.birthday_from_profile),
                    size = 35.sp,
                    singleLine = true,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                fields(24.sp, 12.dp)
                Subtitle(modifier = Modifier.padding(top = 16.dp, bottom = 22.dp))
            }
            BackButton(
                onClick = onBack,
                shape = RoundedCornerShape(bottomEnd = 32.dp),
                padding = 13.dp,
                iconSize = 40.dp,
                modifier = Modifier.align(Alignment.TopEnd)
            )
        }
        // The weighted spacer takes all leftover height, pushing the keyboard to the bottom of the
        // full-height card.
        Spacer(Modifier.weight(1f))
        if (keyboardVisible) {
            // The keyboard fills the card width without adding to the card's intrinsic width.
            NoIntrinsicWidth { keyboard(Modifier.fillMaxWidth()) }
        }
    }
}

/**
 * The clip comes before the background and clickable, so both the shade and the ripple follow the
 * rounded shape. The padding comes last, so the padded area around the icon is also clickable.
 */
@Composable
private fun BackButton(
    onClick: () -> Unit,
    shape: RoundedCornerShape,
    padding: Dp,
    iconSize: Dp,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(shape)
            .background(BackButtonShade)
            .clickable(onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = R.drawable.x_icon),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.size(iconSize)
        )
    }
}

/**
 * Three equally weighted inputs are separated by 6.dp, with 8.dp spacers at the ends on top of the
 * row's own 8.dp padding, so each outer field sits 16.dp from the row edge.
 */
@Composable
private fun BirthdayFields(
    day: String,
    month: String,
    year: String,
    focused: BirthdayField?,
    textSize: TextUnit,
    paddingH: Dp,
    onTouched: (BirthdayField) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Spacer(Modifier.width(8.dp))
        // remember keyed on onTouched keeps each per-field lambda the same across recompositions
        // until the caller passes a different callback.
        BirthdayInput(
            text = day,
            hint = stringResource(R.string.day),
            focused = focused == BirthdayField.DAY,
            textSize = textSize,
            padding = paddingH,
            onTouched = remember(onTouched) { { onTouched(BirthdayField.DAY) } },
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(6.dp))
        BirthdayInput(
            text = month,
            hint = stringResource(R.string.month),
            focused = focused == BirthdayField.MONTH,
            textSize = textSize,
            padding = paddingH,
            onTouched = remember(onTouched) { { onTouched(BirthdayField.MONTH) } },
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(6.dp))
        BirthdayInput(
            text = year,
            hint = stringResource(R.string.year),
            focused = focused == BirthdayField.YEAR,
            textSize = textSize,
            padding = paddingH,
            onTouched = remember(onTouched) { { onTouched(BirthdayField.YEAR) } },
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Shows one date part as an orange-bordered rounded box that fills with FocusedFill while focused.
 */
@Composable
fun BirthdayInput(
    text: String,
    hint: String,
    focused: Boolean,
    textSize: TextUnit,
    padding: Dp,
    onTouched: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(16.dp)
    // Passing null for interactionSource and indication removes the ripple. The touch is reported
    // only through onTouched, and the focus look comes solely from the caller's focused flag.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (focused) FocusedFill else Color.Transparent)
            .border(1.dp, Orange, shape)
            .clickable(interactionSource = null, indication = null, onClick = onTouched)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        // Empty text falls back to the hint, so an empty day shows the day hint in HintGray.
        // Limiting it to one line keeps long input from making the box taller.
        Text(
            text = text.ifEmpty { hint },
            maxLines = 1,
            style = birthdayStyle(
                weight = FontWeight.Normal,
                size = textSize,
                color = if (text.isEmpty()) HintGray else Color.Black
            )
        )
    }
}

@Composable
private fun Title(text: String, size: TextUnit, singleLine: Boolean, modifier: Modifier = Modifier) {
    // Int.MAX_VALUE means no line limit when singleLine is false.
    Text(
        text = text,
        modifier = modifier,
        style = birthdayStyle(FontWeight.ExtraBold, size, Color.Black),
        maxLines = if (singleLine) 1 else Int.MAX_VALUE
    )
}

/**
 * Always shows the same instruction string at 19.sp.
 */
@Composable
private fun Subtitle(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.birthday_insert),
        modifier = modifier,
        style = birthdayStyle(FontWeight.Normal, 19.sp, SubtitleColor)
    )
}

/**
 * Places the children of [content] at the origin, sized to the largest child, while reporting zero
 * intrinsic width so it doesn't widen the enclosing column.
 */
@Composable
private fun NoIntrinsicWidth(content: @Composable () -> Unit) {
    // Every child gets the parent's constraints unchanged and is placed at 0,0, so children
    // overlap. For example, a single keyboard child measured at 800 by 300 px makes the layout 800
    // by 300.
    Layout(
        content = content,
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                val placeables = measurables.map { it.measure(constraints) }
                // With no children the layout falls back to the minimum constraints instead of
                // failing on an empty list.
                val w = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
                val h = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
                return layout(w, h) { placeables.forEach { it.place(0, 0) } }
            }

            // Returning zero here lets the parent's IntrinsicSize.Max ignore this content; the
            // height intrinsics are not overridden.
            override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int) = 0

            override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int) = 0
        }
    )
}

/**
 * includeFontPadding = true keeps Android's extra font padding around glyphs; all text using this
 * style is centered and set in the nunito family.
 */
fun birthdayStyle(weight: FontWeight, size: TextUnit, color: Color) = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = true),
    color = color,
    fontSize = size,
    fontWeight = weight,
    fontFamily = nunito,
    textAlign = TextAlign.Center
)
