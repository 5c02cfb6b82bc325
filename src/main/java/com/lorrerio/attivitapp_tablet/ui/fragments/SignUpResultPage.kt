/*
 * Draws a sign-up summary screen in Jetpack Compose. It shows the entered contact, birthday and
 * name values as tappable cards, a privacy notice with an HTML link, a yes/no marketing-consent
 * choice and an activation button. SignUpResultPage reads every value from the SignUpResultState
 * it is given and hands each tap back through its callbacks, so it keeps no state of its own; a
 * consent choice only appears once the caller updates the state. Private helpers build each part:
 * SummaryField for the cards, PrivacyNotice, ConsentRow made of ConsentOption and RadioMark, and
 * InfoButton. A single tinyTablet flag from isTvdpiOrLower() scales paddings, widths and font
 * sizes throughout.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.Tooltip
import com.lorrerio.attivitapp_tablet.ui.compose.TooltipSide
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower

/**
 * Shared ARGB palette. DefaultButton is also the default link colour, the default button fill and
 * the radio-mark colour, so changing it recolours all three.
 */
private val ScreenBackground = Color(0xFFF3F5F9)
private val DefaultButton = Color(0xFFF58220)
private val FieldStroke = Color(0xFFCCCCCC)
private val InfoCircle = Color(0xFFB9B9B9)
private val ConsentBorder = Color.Black
private val YesColor = Color(0xFF198038)
private val NoColor = Color(0xFFC2410C)
private val RadioOff = Color(0xFF777777)
private val PrivacyText = Color(0x8A000000)
private val ErrorIcon = Color(0xFFFF0040)

/**
 * The phone card takes priority over email: when state.phone is non-null the email is not shown,
 * and a null email falls back to an empty card through orEmpty(). The birthday card appears only
 * when a birthday is set, and both name cards call onNamesClick. When linkColor, buttonColor or
 * buttonContentColor is non-null it replaces the default orange link, orange button or white
 * button text.
 */
@Composable
fun SignUpResultPage(
    state: SignUpResultState,
    onPhoneClick: () -> Unit,
    onEmailClick: () -> Unit,
    onBirthdayClick: () -> Unit,
    onNamesClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    onConsentChange: (Boolean) -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier,
    linkColor: Color? = null,
    buttonColor: Color? = null,
    buttonContentColor: Color? = null,
) {
    // Read once and passed down, so every helper uses the same size set. For example, a field is
    // 310dp wide with 23sp text when this is true, and 300dp with 20sp otherwise.
    val tinyTablet = isTvdpiOrLower()
    val fieldWidth = if (tinyTablet) 310.dp else 300.dp
    val fieldTextSize = if (tinyTablet) 23.sp else 20.sp
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = if (tinyTablet) 110.dp else 100.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (state.phone != null) {
                SummaryField(state.phone, fieldWidth, fieldTextSize, startPadding = 5.dp, endPadding = 3.dp, onClick = onPhoneClick, icon = R.drawable.phone, centered = true)
            } else {
                SummaryField(state.email.orEmpty(), fieldWidth, fieldTextSize, startPadding = 5.dp, endPadding = 3.dp, onClick = onEmailClick, icon = R.drawable.email)
            }
            if (state.birthday != null) {
                SummaryField(state.birthday, fieldWidth, fieldTextSize, startPadding = 3.dp, endPadding = 5.dp, onClick = onBirthdayClick, icon = R.drawable.birthday_cake)
            }
        }
        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SummaryField(state.firstName, fieldWidth, fieldTextSize, startPadding = 5.dp, endPadding = 3.dp, onClick = onNamesClick)
            SummaryField(state.lastName, fieldWidth, fieldTextSize, startPadding = 3.dp, endPadding = 3.dp, onClick = onNamesClick)
        }
        // Fixed at 600dp (620dp when small), which is the width of two fields side by side (2 ×
        // 300dp), not counting their outer paddings.
        Column(
            modifier = Modifier
                .padding(top = if (tinyTablet) 20.dp else 18.dp)
                .width(if (tinyTablet) 620.dp else 600.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PrivacyNotice(tinyTablet, linkColor ?: DefaultButton, onPrivacyClick)
            ConsentRow(tinyTablet, state, onConsentChange)
        }
        // The same shape goes to shadow and background, so the shadow follows the pill outline.
        // clickable sits before the inner padding, so the whole padded pill takes taps.
        val buttonShape = RoundedCornerShape(45.dp)
        Box(
            modifier = Modifier
                .padding(top = if (tinyTablet) 32.dp else 28.dp)
                .width(300.dp)
                .shadow(2.dp, buttonShape)
                .background(buttonColor ?: DefaultButton, buttonShape)
                .clickable(onClick = onActivate)
                .padding(if (tinyTablet) 18.dp else 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // state.giftcard picks the gift-card activation label when true and the start label
            // otherwise.
            Text(
                text = stringResource(if (state.giftcard) R.string.signup_activate_pass_btn_giftcard else R.string.signup_start_pass_btn),
                style = signUpStyle(FontWeight.ExtraBold, if (tinyTablet) 26.sp else 22.sp, buttonContentColor ?: Color.White),
            )
        }
    }
}

/**
 * Draws one rounded white card with an optional leading icon, the value on a single line and a
 * trailing pencil icon; a tap anywhere on the card calls onClick. The outer padding comes before
 * width, so startPadding and endPadding add space outside the fixed width instead of shrinking it.
 * The text takes weight(1f), so long values are cut to one line while the icons keep their size.
 */
@Composable
private fun SummaryField(
    value: String,
    width: Dp,
    fontSize: TextUnit,
    startPadding: Dp,
    endPadding: Dp,
    onClick: () -> Unit,
    icon: Int? = null,
    centered: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .padding(start = startPadding, top = 5.dp, end = endPadding, bottom = 5.dp)
            .width(width)
            .shadow(5.dp, shape)
            .background(Color.White, shape)
            .border(1.dp, FieldStroke, shape)
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Image(painter = painterResource(icon), contentDescription = null)
        }
        androidx.compose.material3.Text(
            text = value,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            style = signUpStyle(FontWeight.Normal, fontSize).copy(
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            ),
        )
        // Both images pass a null contentDescription, so accessibility services treat them as
        // decoration.
        Image(painter = painterResource(R.drawable.icons8_edit_pencil), contentDescription = null)
    }
}

/**
 * Turns the HTML privacy string into an AnnotatedString whose links are underlined and drawn in
 * linkColor. A tap on a link calls onPrivacyClick through the link listener. The whole Text is
 * also clickable with the same callback, so a tap outside the link opens privacy too.
 */
@Composable
private fun PrivacyNotice(tinyTablet: Boolean, linkColor: Color, onPrivacyClick: () -> Unit) {
    val htmlText = stringResource(R.string.signup_read_privacy)
    // Keyed on the string and the colour, so the HTML is parsed again only when one of them
    // changes, not on every recomposition.
    val styledText = remember(htmlText, linkColor) {
        AnnotatedString.fromHtml(
            htmlText,
            linkStyles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
            linkInteractionListener = { onPrivacyClick() },
        )
    }
    androidx.compose.material3.Text(
        text = styledText,
        modifier = Modifier.clickable(onClick = onPrivacyClick),
        style = signUpStyle(FontWeight.ExtraBold, if (tinyTablet) 15.sp else 14.sp, PrivacyText).copy(textAlign = TextAlign.Start),
    )
}

/**
 * Lays out three weighted columns: the info badge, the consent question with its tracking note,
 * and the yes/no options. Weights are relative: with tinyTablet false, 0.13 + 1.1 + 0.77 = 2.0, so
 * the text column gets 1.1 / 2.0 = 55% of the row. The question text depends on whether
 * state.phone is set, matching the contact card shown above.
 */
@Composable
private fun ConsentRow(tinyTablet: Boolean, state: SignUpResultState, onConsentChange: (Boolean) -> Unit) {
    val answerSize = if (tinyTablet) 18.sp else 17.sp
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(if (tinyTablet) 0.15f else 0.13f), contentAlignment = Alignment.TopStart) {
            InfoButton()
        }
        Column(modifier = Modifier.weight(1.1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            androidx.compose.material3.Text(
                text = stringResource(if (state.phone != null) R.string.profile_privacy_marketing_signup_phone else R.string.profile_privacy_marketing_signup_email),
                style = platformText(answerSize, Color.Black),
            )
            androidx.compose.material3.Text(
                text = stringResource(R.string.signup_tracking_note),
                modifier = Modifier.padding(top = 4.dp, end = 8.dp),
                style = platformText(if (tinyTablet) 14.sp else 13.sp, PrivacyText),
            )
        }
        Box(modifier = Modifier.weight(if (tinyTablet) 0.75f else 0.77f).padding(end = 8.dp), contentAlignment = Alignment.CenterEnd) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                val density = LocalDensity.current.density
                // With consentError set, the yes label size is rebuilt from its sp value times
                // screen density times 0.75. At 17sp and density 1.5 that gives 17 × 1.5 × 0.75 =
                // 19.125sp; at density 1.0 it gives 12.75sp. Without an error the plain 19sp or
                // 17sp is used.
                val yesTextSize = if (state.consentError) {
                    (if (tinyTablet) 19.sp else 17.sp).value.times(density).times(0.75f).sp
                } else {
                    if (tinyTablet) 19.sp else 17.sp
                }
                // state.consent is compared against true and false explicitly, so a null consent
                // leaves both options unchecked. Only the yes option can show the error badge.
                ConsentOption(
                    label = stringResource(R.string.yes_thanks),
                    color = YesColor,
                    checked = state.consent == true,
                    error = state.consentError,
                    fontSize = yesTextSize,
                    onClick = { onConsentChange(true) },
                    modifier = Modifier.padding(end = if (state.consentError) 0.dp else 16.dp),
                )
                ConsentOption(
                    label = stringResource(R.string.not),
                    color = NoColor,
                    checked = state.consent == false,
                    error = false,
                    fontSize = if (tinyTablet) 19.sp else 17.sp,
                    onClick = { onConsentChange(false) },
                )
            }
        }
    }
}

/**
 * Draws a 24dp grey circle with a white "i" and passes it to Tooltip as its content, together with
 * the marketing-privacy string and TooltipSide.TOP.
 */
@Composable
private fun InfoButton() {
    Tooltip(stringResource(R.string.privacy_marketing_tooltip), TooltipSide.TOP) {
        // Small "i" badge that opens the tooltip
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(InfoCircle, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.material3.Text(text = "i", style = platformText(14.sp, Color.White))
        }
    }
}

/**
 * Draws a bordered white chip with a radio mark and a coloured label, and a tap anywhere on the
 * chip calls onClick. When error is true, a red 17dp circle with "!" follows the label.
 */
@Composable
private fun ConsentOption(
    label: String,
    color: Color,
    checked: Boolean,
    error: Boolean,
    fontSize: TextUnit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(6.dp)
    Row(
        modifier = modifier
            .shadow(2.dp, shape)
            .background(Color.White, shape)
            .border(1.dp, ConsentBorder, shape)
            .clickable(onClick = onClick)
            .padding(start = 4.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioMark(checked)
        androidx.compose.material3.Text(text = label, modifier = Modifier.padding(start = 3.dp), style = signUpStyle(FontWeight.ExtraBold, fontSize, color))
        if (error) {
            Box(
                modifier = Modifier
                    .padding(start = 2.dp)
                    .size(17.dp)
                    .background(ErrorIcon, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.Text(
                    text = "!",
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}

/**
 * Always 20dp with an outer 4dp padding, so the chip keeps its size whether checked or not. Only
 * the ring colour and the 10dp inner dot change.
 */
@Composable
private fun RadioMark(checked: Boolean) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .size(20.dp)
            .border(2.dp, if (checked) DefaultButton else RadioOff, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Box(modifier = Modifier.size(10.dp).background(DefaultButton, CircleShape))
        }
    }
}

/**
 * Builds a text style in the default font family for plain text that does not go through
 * signUpStyle.
 */
private fun platformText(fontSize: TextUnit, color: Color): TextStyle {
    // includeFontPadding = true keeps Android's extra font padding above and below the glyphs, so
    // these lines are taller than text without it.
    val platformStyle = PlatformTextStyle(includeFontPadding = true)
    return TextStyle(
        color = color,
        fontSize = fontSize,
        fontFamily = FontFamily.Default,
        platformStyle = platformStyle,
    )
}
