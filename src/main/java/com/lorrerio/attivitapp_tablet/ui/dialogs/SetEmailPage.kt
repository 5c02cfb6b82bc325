/*
 * Draws a white rounded card that walks the user through three steps of an email prompt, picked by
 * SetEmailStep, with an optional keyboard area below it. SetEmailPage owns no state: the step,
 * saving flag, keyboard visibility and error flag all come from the caller, and every action goes
 * back through the onNotNow, onConfirm and onClose callbacks. The email field and keyboard are
 * slots the caller composes, so this file only places them. The private helpers share one card
 * width, one text style builder and the colour constants at the end, which keeps the three steps
 * aligned.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.view.ContextThemeWrapper
import android.widget.ProgressBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.Tooltip
import com.lorrerio.attivitapp_tablet.ui.compose.TooltipSide
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

@Composable
internal fun SetEmailPage(
    step: SetEmailStep,
    saving: Boolean,
    keyboardVisible: Boolean,
    emailError: Boolean,
    onNotNow: () -> Unit,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
    emailField: @Composable (Modifier) -> Unit,
    keyboard: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier
) {
    // Computed once here and passed down, so every step picks the same size branch for the same
    // screen.
    val tvdpi = isTvdpiOrLower()
    Column(modifier = modifier.fillMaxSize()) {
        // weight(1f) gives this box whatever height the keyboard leaves over. With the keyboard
        // shown, the card is pushed to the bottom so it sits just above the keys; otherwise it is
        // centred in the whole page.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = if (keyboardVisible) Alignment.BottomCenter else Alignment.Center
        ) {
            // clip comes before background, so the white fill follows the 32 dp corners instead of
            // painting a square behind them.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(32.dp))
                    .background(Color.White)
            ) {
                // The when has no else branch, so adding a SetEmailStep value makes this fail to
                // compile until the new step gets its own content.
                when (step) {
                    SetEmailStep.INTRO -> IntroContent(
                        tvdpi = tvdpi,
                        onNotNow = onNotNow,
                        onConfirm = onConfirm
                    )

                    SetEmailStep.NO_BENEFITS -> NoBenefitsContent(
                        tvdpi = tvdpi,
                        onConfirm = onConfirm,
                        onClose = onClose
                    )

                    // Only this step receives the email field slot, and it takes no tvdpi flag, so
                    // its sizes are the same on every density.
                    SetEmailStep.INSERT -> InsertContent(
                        saving = saving,
                        emailError = emailError,
                        onClose = onClose,
                        emailField = emailField
                    )
                }
            }
        }
        // The keyboard slot is composed only while keyboardVisible is true and gets a plain
        // Modifier; its layout size is left to the slot itself.
        if (keyboardVisible) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                contentAlignment = Alignment.BottomCenter
            ) { keyboard(Modifier) }
        }
    }
}

/**
 * Header band for the intro and no-benefits steps. Its fixed CardWidth matches the content
 * columns, and the 96/32 dp padding frames the image inside the coloured band. A null
 * contentDescription marks the image as decorative for accessibility services.
 */
@Composable
private fun Artwork(image: Int, background: Color) {
    Box(
        modifier = Modifier
            .width(CardWidth)
            .background(background)
            .padding(horizontal = 96.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(image), contentDescription = null)
    }
}

@Composable
private fun IntroContent(tvdpi: Boolean, onNotNow: () -> Unit, onConfirm: () -> Unit) {
    // Inside CardWidth 649.5 dp minus 22 + 22 dp padding, 605.5 dp is left; the two buttons take
    // 250 + 300 = 550 dp and sit side by side with no gap, because Arrangement.Start adds no
    // spacing.
    Column(modifier = Modifier.width(CardWidth)) {
        Artwork(R.drawable.set_email_header, KeyboardBlue)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            DialogTexts(
                tvdpi = tvdpi,
                title = R.string.tapp_set_email_title,
                body = R.string.tapp_set_email_desc
            )
            Row(
                modifier = Modifier.padding(top = 34.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                SetEmailButton(
                    text = stringResource(R.string.not_existing_email_not_now),
                    background = GrayButton,
                    textColor = GrayButtonText,
                    width = 250.dp,
                    padding = 14.dp,
                    onClick = onNotNow
                )
                SetEmailButton(
                    text = stringResource(R.string.tapp_promo_ok),
                    background = GreenButton,
                    textColor = Color.White,
                    width = 300.dp,
                    padding = 18.dp,
                    onClick = onConfirm
                )
            }
            // Placed under the buttons and inside the same centred column, so the link is centred
            // below the button row.
            WhyNotSms(tvdpi)
        }
    }
}

@Composable
private fun NoBenefitsContent(
    tvdpi: Boolean,
    onConfirm: () -> Unit,
    onClose: () -> Unit
) {
    // A Box rather than a Column, so the close button can overlay the top-end corner of the
    // artwork.
    Box(
        modifier = Modifier.width(CardWidth),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Artwork(R.drawable.benefits_prize_blocked, NoBenefitsBlue)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DialogTexts(
                    tvdpi = tvdpi,
                    title = R.string.tapp_no_benefits_title,
                    body = R.string.tapp_no_benefits_desc,
                    bodyInset = if (tvdpi) 12.dp else 30.dp
                )
                Box(
                    modifier = Modifier.padding(top = 34.dp, bottom = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    SetEmailButton(
                        text = stringResource(R.string.dialog_no_benefits_email),
                        background = GreenButton,
                        textColor = Color.White,
                        width = 300.dp,
                        padding = 18.dp,
                        onClick = onConfirm
                    )
                }
            }
        }
        // Declared after the Column so it is drawn on top of the artwork.
        CloseButton(onClose, Modifier.align(Alignment.TopEnd))
    }
}

/**
 * Emits two Texts straight into the caller's Column. Each fills the width so the centred style
 * centres the text across the card. On tvdpi-or-lower screens the sizes are larger, 37 and 28 sp
 * against 30 and 24 sp, and the title gets 4 dp extra top padding.
 */
@Composable
private fun DialogTexts(tvdpi: Boolean, title: Int, body: Int, bodyInset: Dp = 0.dp) {
    Text(
        text = stringResource(id = title),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (tvdpi) 4.dp else 0.dp),
        style = setEmailStyle(FontWeight.ExtraBold, if (tvdpi) 37.sp else 30.sp)
    )
    Text(
        text = stringResource(id = body),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = bodyInset),
        style = setEmailStyle(FontWeight.Normal, if (tvdpi) 28.sp else 24.sp)
    )
}

@Composable
private fun WhyNotSms(tvdpi: Boolean) {
    // Tooltip hands the content a showTooltip lambda. Clicking the underlined text calls it, and
    // the tooltip shows on the START side.
    Tooltip(
        text = stringResource(R.string.why_not_sms_tooltip),
        side = TooltipSide.START,
        modifier = Modifier.padding(vertical = 8.dp)
    ) { showTooltip ->
        Text(
            text = stringResource(R.string.why_not_sms),
            modifier = Modifier.clickable(onClick = showTooltip),
            style = setEmailStyle(
                weight = FontWeight.Normal,
                size = if (tvdpi) 15.sp else 13.sp,
                color = SubBodyColor
            ).copy(textDecoration = TextDecoration.Underline)
        )
    }
}

@Composable
private fun SetEmailButton(
    text: String,
    background: Color,
    textColor: Color,
    width: Dp,
    padding: Dp,
    onClick: () -> Unit
) {
    // clickable comes after clip, so the touch area and ripple follow the pill shape. padding
    // comes after clickable, so the padded area still responds to taps. heightIn keeps the button
    // at least 48 dp tall whatever its padding.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(64.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = setEmailStyle(FontWeight.ExtraBold, 20.sp, textColor)
        )
    }
}

@Composable
private fun InsertContent(
    saving: Boolean,
    emailError: Boolean,
    onClose: () -> Unit,
    emailField: @Composable (Modifier) -> Unit
) {
    // While saving, the whole form is swapped for the spinner. That includes the close button and
    // the email field slot, which leaves the composition until saving ends.
    Box(contentAlignment = Alignment.TopStart) {
        if (saving) {
            SavingProgress()
        } else {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.icon_email),
                        contentDescription = null,
                        modifier = Modifier.size(75.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = stringResource(R.string.set_email_title),
                        modifier = Modifier.padding(start = 12.dp),
                        style = setEmailStyle(FontWeight.ExtraBold, 24.sp)
                    )
                }
                // The field gets a fixed 400 dp width, narrower than the card, and is centred by
                // the column's horizontal alignment.
                emailField(Modifier
                    .padding(top = 8.dp)
                    .width(400.dp))
                Text(
                    text = stringResource(R.string.signup_email_hint),
                    modifier = Modifier.padding(top = 2.dp),
                    style = setEmailStyle(FontWeight.Normal, 14.sp, HintColor)
                )
                // The error line is composed only while emailError is true, so the card grows by
                // one line when it appears.
                if (emailError) {
                    Text(
                        text = stringResource(R.string.form_validator_email),
                        style = setEmailStyle(FontWeight.Normal, 14.sp, ErrorRed)
                    )
                }
            }
            // Inside the else branch, so there is no way to close the card while saving is true.
            CloseButton(onClose, Modifier.align(Alignment.TopEnd))
        }
    }
}

/**
 * The modifier comes first in the chain, so callers can pass align for the corner placement before
 * the clip and shading apply.
 */
@Composable
private fun CloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            // only the bottom-start corner is rounded, the button sits in the card's top-end corner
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
 * Shows a platform ProgressBar instead of a Compose indicator. Wrapping the context in
 * ContextThemeWrapper makes the AnimatedDialog style decide how the bar looks. The factory runs
 * when the view first enters composition. The padding plus size reserve 56 + 175 + 56 = 287 dp on
 * each side.
 */
@Composable
private fun SavingProgress() {
    val context = LocalContext.current
    AndroidView(
        factory = { ProgressBar(ContextThemeWrapper(context, R.style.AnimatedDialog)) },
        modifier = Modifier
            .padding(56.dp)
            .size(175.dp)
    )
}

/**
 * Every text in the card is centred and uses the nunito font, with black as the default colour.
 * includeFontPadding = true keeps the platform's extra font padding, which affects the spacing
 * between stacked Texts.
 */
private fun setEmailStyle(weight: FontWeight, size: TextUnit, color: Color = Color.Black) =
    TextStyle(
        color = color,
        fontSize = size,
        fontWeight = weight,
        fontFamily = nunito,
        textAlign = TextAlign.Center,
        platformStyle = PlatformTextStyle(includeFontPadding = true)
    )

/**
 * Shared by Artwork, IntroContent and NoBenefitsContent, so the header band and the body text line
 * up exactly.
 */
private val CardWidth = 649.5.dp
private val KeyboardBlue = Color(0xFF1D628A)
private val NoBenefitsBlue = Color(0xFF0E4672)
private val HintColor = Color(0xFF808080)
private val SubBodyColor = Color(0xFF636363)
private val GrayButton = Color(0xFFF3F5F9)
/**
 * The alpha byte 0x80 makes this black at about 50 % opacity, so the text takes on the grey button
 * colour beneath it.
 */
private val GrayButtonText = Color(0x80000000)
private val GreenButton = Color(0xFF198038)
private val ErrorRed = Color(0xFFDF4135)
/**
 * The alpha byte 0x58 is 88/255, about 35 % black, which darkens whatever lies under the close
 * button.
 */
private val CloseShade = Color(0x58000000)
