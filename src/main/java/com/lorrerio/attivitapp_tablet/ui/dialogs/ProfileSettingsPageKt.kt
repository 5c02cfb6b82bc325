/*
 * Draws a profile settings dialog page in Compose: a rounded gray card centred in the available
 * space, whose headline, subtitle and body change with state.mode, a corner button that closes or
 * goes back, and an optional keyboard strip along the bottom. The page holds no state of its own.
 * It reads ProfileSettingsState, sends taps out through ProfileSettingsActions, and leaves field
 * and keyboard rendering to the composables the caller passes in. The private helpers below supply
 * the corner button look, the text styles and a layout modifier that pulls the email line up.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower

/**
 * Colours are ARGB hex with alpha first, so CloseShade and SubtitleColor are partly transparent
 * black.
 */
private val CardGray = Color(0xFFF3F5F9)
private val Orange = Color(0xFFF58220)
private val GradientStart = Color(0xFFF5AC3F)
private val GradientEnd = Color(0xFFF33A00)
private val BackBlue = Color(0xFF4A96B8)
private val CloseShade = Color(0x58000000)
private val SubtitleColor = Color(0xB3000000)
private val FieldStroke = Color(0xFFCCCCCC)
private val FieldLocked = Color(0xFFC5C5C5)
private val FieldError = Color(0xFFFF0000)
private val HintColor = Color(0xFF6D6D76)
private val InfoCircle = Color(0xFFB9B9B9)
private val InfoText = Color(0xFF737373)
private val KeyboardBlue = Color(0xFF1D628A)

/** Profile dialog page: headline, mode-dependent content, corner button and keyboard area. */
@Composable
fun  ProfileSettingsPage(
    state: ProfileSettingsState,
    actions: ProfileSettingsActions,
    // Renders the given profile field.
    textField: @Composable (ProfileField, Modifier) -> Unit,
    // Shown at the bottom of the page while the keyboard is visible.
    keyboard: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once and reused for every padding and font size below, so the whole page follows a
    // single density check.
    val tvdpiOrLower = isTvdpiOrLower()
    // Box stacks its children, so the centred card and the bottom keyboard strip can overlap. The
    // keyboard is declared later and therefore draws on top of the card.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Centred card that wraps its content.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(32.dp))
                .background(CardGray),
        ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Headline per mode.
            val title = when (state.mode) {
                // The greeting suffix and the first name fill the string resource's placeholders
                // in that order.
                ProfileMode.HOME ->
                    stringResource(
                        R.string.profile_first_title,
                        state.greetingSuffix,
                        state.firstName,
                    )

                ProfileMode.EDIT ->
                    stringResource(
                        if (state.percent == 100) R.string.profile_edit_title
                        else R.string.profile_complete_title,
                    )

                ProfileMode.CONSENT -> stringResource(R.string.profile_edit_consensum)
            }
            // The two paddings add up, so on low-density screens the top gap is 4 + 12 = 16dp
            // instead of 12dp.
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = if (tvdpiOrLower) 4.dp else 0.dp)
                    .padding(12.dp),
                style = profileStyle(FontWeight.ExtraBold, if (tvdpiOrLower) 37.sp else 30.sp),
            )
            // Email shown under the greeting, pulled up against it.
            if (state.mode == ProfileMode.HOME) {
                // A null email shows as an empty string. The line keeps its place and the 8dp
                // pull-up, so the layout does not jump.
                Text(
                    text = state.email ?: "",
                    modifier = Modifier.pullUp(8.dp),
                    style = profileStyle(FontWeight.Normal, 19.sp, SubtitleColor),
                )
            }
            // Only the body below is keyed on mode and cross-fades over 300ms. The title and email
            // above switch at once. SizeTransform without clipping lets content draw past its
            // bounds while the card resizes.
            AnimatedContent(
                targetState = state.mode,
                transitionSpec = {
                    fadeIn(tween(300)) togetherWith fadeOut(tween(300)) using
                        SizeTransform(clip = false)
                },
                contentAlignment = Alignment.TopCenter,
                label = "profileMode",
            ) { mode ->
                when (mode) {
                    // Name step.
                    ProfileMode.HOME -> Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = if (tvdpiOrLower) 24.dp else 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // Equal weights split the row width between name and surname after the
                        // 20dp gap.
                        textField(ProfileField.Name, Modifier.weight(1f))
                        textField(ProfileField.Surname, Modifier.weight(1f))
                    }

                    else -> Spacer(Modifier.height(if (tvdpiOrLower) 17.dp else 12.dp))
                }
            }
        }
        // Home mode shows the close button in the top right corner; the other modes show
        // the back button in the top left corner.
        if (state.mode == ProfileMode.HOME) {

            // The button sits inside the card, so it aligns to the card's corners. The card's clip
            // rounds the outer corner, and this shape rounds only the inner one to match the
            // card's 32dp radius.
            CornerButton(
                    R.drawable.x_icon,
                    CloseShade,
                    RoundedCornerShape(bottomStart = 32.dp),
                    actions::onClose,
                    Modifier.align(Alignment.TopEnd)
            )

        } else {
            CornerButton(
                    R.drawable.back_arrow_icon,
                    BackBlue,
                    RoundedCornerShape(bottomEnd = 32.dp),
                    actions::onBack,
                    Modifier.align(Alignment.TopStart)
            )
        }
        }
        // When keyboardVisible is false, the strip is left out of composition entirely rather than
        // hidden.
        if (state.keyboardVisible) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(KeyboardBlue),
                contentAlignment = Alignment.Center,
            ) { keyboard(Modifier.fillMaxWidth()) }
        }
    }

}

@Composable
private fun CornerButton(icon: Int, color: Color, shape: RoundedCornerShape, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so the fill and the touch ripple follow the
    // shape. The padding comes last and grows the tap target around the 14dp icon to 54 by 46dp.
    Box(
        modifier = modifier
            .clip(shape)
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Icon(painterResource(icon), contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp)) }
}

/**
 * The default Unspecified colour leaves the text colour to Text's own defaults.
 */
private fun profileStyle(weight: FontWeight, size: TextUnit, color: Color = Color.Unspecified) =
    TextStyle(fontWeight = weight, fontSize = size, color = color)

// Moves the content up by [amount] and shortens its measured height by the same amount.
private fun Modifier.pullUp(amount: Dp): Modifier = this.then(Modifier.Companion).layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Example: a 30px child with an 8px amount reports 22px and is drawn 8px higher, so the next
    // sibling starts 8px closer. The clamp keeps the reported height at zero for children shorter
    // than the amount.
    layout(placeable.width, (placeable.height - amount.roundToPx()).coerceAtLeast(0)) {
        placeable.placeRelative(0, -amount.roundToPx())
    }
}
