/*
 * Renders a sign-up screen that switches among four layouts chosen by SignUpChooseStep: two choice
 * cards, a phone keypad card, an email form card, or a spinner. SignUpChoosePage keeps no state of
 * its own. The caller owns the step, the phone text and the feedback, receives every tap through
 * the callbacks, and changes the layout by recomposing with a new step. Private helpers build each
 * layout and share the card shape, the elevation and signUpStyle. Every size depends on
 * isTvdpiOrLower, which is read once at the top and passed down.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.widget.ProgressBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.PhoneCard
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.attivitapp_tablet.ui.dialogs.PhoneFeedback
import com.lorrerio.restlibrary.ui.theme.nunito

// Colors / constants used by this page.
private val ScreenBackground = Color(0xFFF3F5F9)
/**
 * Used only for the email validation message in EmailCard.
 */
private val ErrorRed = Color(0xFFDF4135)
private val SubBodyColor = Color(0xFF636363)
/**
 * Shared by the choice cards, the phone card and the email card, so all three have the same
 * corners.
 */
private val CardShape = RoundedCornerShape(32.dp)
private val CardElevation = 2.dp
/**
 * Applied both to the caller's email field and to the error text, so the two line up with the same
 * width and left edge.
 */
private val EmailFieldWidth = 550.dp

// Sign-up text style: `nunito` typeface, font padding included, centred alignment.
fun signUpStyle(weight: FontWeight, size: TextUnit, color: Color = Color.Black): TextStyle =
    TextStyle(
        color = color,
        fontSize = size,
        fontWeight = weight,
        fontFamily = nunito,
        textAlign = TextAlign.Center,
        platformStyle = PlatformTextStyle(includeFontPadding = true),
    )

/**
 * Sign-up entry page: depending on [step] shows the phone/email picker, the
 * phone keypad card, the email form or a loading spinner.
 */
@Composable
internal fun SignUpChoosePage(
    step: SignUpChooseStep,
    phoneText: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    saveVisible: Boolean,
    emailError: Boolean,
    consent: AnnotatedString,
    progressColor: Color,
    onChoosePhone: () -> Unit,
    onChooseEmail: () -> Unit,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onPrefixClick: () -> Unit,
    emailField: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here and passed to every helper, so all sizes switch together for low-density
    // screens.
    val tvdpi = isTvdpiOrLower()
    Box(modifier.fillMaxSize().background(ScreenBackground)) {
        // Each enum constant maps to exactly one layout, so a new step needs its own branch here.
        when (step) {
            SignUpChooseStep.CHOOSE -> ChooseContent(
                tvdpi = tvdpi,
                consent = consent,
                onPhone = onChoosePhone,
                onEmail = onChooseEmail,
            )
            // The phone card is centred on both axes. The inner box fixes its width at 420 dp or
            // 380 dp.
            SignUpChooseStep.PHONE -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.width(if (tvdpi) 420.dp else 380.dp)) {
                    // All phone state and callbacks are passed through unchanged. Shape and
                    // elevation match the choice cards.
                    PhoneCard(
                        phoneText = phoneText,
                        feedback = feedback,
                        prefix = prefix,
                        ghostItalian = ghostItalian,
                        saveVisible = saveVisible,
                        onDigit = onDigit,
                        onDelete = onDelete,
                        onSave = onSave,
                        onPrefixClick = onPrefixClick,
                        title = stringResource(R.string.signup_w_phone),
                        titleScale = 1f,
                        shape = CardShape,
                        elevation = CardElevation,
                    )
                }
            }
            // The email and loading layouts are anchored at the top rather than centred. The email
            // card sits 8 dp below the top.
            SignUpChooseStep.EMAIL -> Box(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                contentAlignment = Alignment.TopCenter,
            ) { EmailCard(tvdpi, emailError, emailField) }
            SignUpChooseStep.LOADING -> Box(
                Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) { Spinner(progressColor) }
        }
    }
}

/**
 * Lays out the two choice cards side by side, with the consent text below them.
 */
@Composable
private fun ChooseContent(
    tvdpi: Boolean,
    consent: AnnotatedString,
    onPhone: () -> Unit,
    onEmail: () -> Unit,
) {
    // Half of the gap between the two choice cards.
    val gap = if (tvdpi) 12.dp else 10.dp
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The row is taller than the cards, so each card is centred with a margin. On tvdpi the
        // row is 310 dp and the card is 290 dp, leaving 10 dp above and below. Otherwise 300 − 270
        // leaves 15 dp on each side.
        Row(
            Modifier.fillMaxWidth().height(if (tvdpi) 310.dp else 300.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // End padding here plus start padding on the next card gives a total gap of twice
            // `gap`. For example, 12 + 12 = 24 dp on tvdpi.
            ChooseCard(
                tvdpi,
                R.drawable.icon_smartphone,
                R.string.signup_w_phone,
                onPhone,
                Modifier.padding(end = gap),
            )
            ChooseCard(
                tvdpi,
                R.drawable.icon_email,
                R.string.signup_w_email,
                onEmail,
                Modifier.padding(start = gap),
            )
        }
        // The consent string may carry its own styled spans. signUpStyle acts only as the base
        // style beneath them.
        Text(
            consent,
            Modifier.padding(top = 16.dp),
            style = signUpStyle(FontWeight.Normal, if (tvdpi) 15.sp else 13.sp, SubBodyColor),
        )
    }
}

/**
 * One tappable choice card: an icon above a bold label, with a fixed size per density.
 */
@Composable
private fun ChooseCard(
    tvdpi: Boolean,
    icon: Int,
    label: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        // Modifier order matters. Shadow comes before clip so the shadow is drawn outside the
        // rounded clip. Clip comes before background so the white fill follows the corners.
        // Clickable comes before padding so the padded area is tappable too.
        Column(
            Modifier
                .size(if (tvdpi) 310.dp else 300.dp, if (tvdpi) 290.dp else 270.dp)
                .shadow(CardElevation, CardShape)
                .clip(CardShape)
                .background(Color.White)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(if (tvdpi) 32.dp else 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FillWidth fixes the width and scales the height in proportion. The null description
            // leaves the meaning to the label below.
            Image(
                painterResource(icon),
                null,
                Modifier.width(if (tvdpi) 100.dp else 90.dp),
                contentScale = ContentScale.FillWidth,
            )
            Text(
                stringResource(label),
                Modifier.padding(top = 12.dp),
                style = signUpStyle(FontWeight.ExtraBold, if (tvdpi) 28.sp else 24.sp),
            )
        }
    }
}

/**
 * A card holding a header row (icon and title), then the caller's email field, then an optional
 * error line.
 */
@Composable
private fun EmailCard(
    tvdpi: Boolean,
    emailError: Boolean,
    emailField: @Composable (Modifier) -> Unit,
) {
    // The column has no fixed width, so its widest child sets it. Here that is the 550 dp field
    // plus padding, for example 550 + 2×16 = 582 dp on tvdpi.
    Column(
        Modifier
            .shadow(CardElevation, CardShape)
            .clip(CardShape)
            .background(Color.White)
            .padding(if (tvdpi) 16.dp else 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.icon_email),
                null,
                Modifier.size(if (tvdpi) 75.dp else 71.dp),
                contentScale = ContentScale.FillBounds,
            )
            Text(
                stringResource(R.string.signup_w_email),
                Modifier.padding(start = if (tvdpi) 12.dp else 16.dp),
                style = signUpStyle(FontWeight.ExtraBold, if (tvdpi) 24.sp else 21.sp),
            )
        }
        // The modifier passed to the slot carries the top spacing and width. The slot must apply
        // it for the card's layout to hold.
        emailField(Modifier.padding(top = 8.dp).width(EmailFieldWidth))
        if (emailError) {
            // The copy overrides the centred alignment from signUpStyle, so the error reads
            // left-aligned under the field.
            Text(
                stringResource(R.string.form_validator_email),
                Modifier.width(EmailFieldWidth),
                style = signUpStyle(FontWeight.Normal, if (tvdpi) 20.sp else 19.sp, ErrorRed)
                    .copy(textAlign = TextAlign.Start),
            )
        }
    }
}

/**
 * Embeds a platform indeterminate ProgressBar tinted with the given colour, at a fixed 135 dp
 * size.
 */
@Composable
private fun Spinner(color: Color) {
    // The factory runs only when the view is created. Update runs again on recomposition, so a new
    // colour is reapplied to the same view.
    AndroidView(
        factory = { context: Context ->
            ProgressBar(context).apply {
                indeterminateTintList = ColorStateList.valueOf(color.toArgb())
                // Set only in the factory. The mode stays on the view while update changes only
                // the tint list. SRC_ATOP colours just the drawable's drawn pixels.
                indeterminateTintMode = PorterDuff.Mode.SRC_ATOP
            }
        },
        modifier = Modifier.size(135.dp),
        update = { it.indeterminateTintList = ColorStateList.valueOf(color.toArgb()) },
    )
}
