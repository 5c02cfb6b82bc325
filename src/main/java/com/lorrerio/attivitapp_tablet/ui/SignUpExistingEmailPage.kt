/*
 * Draws a white rounded card telling the user that the value they entered already belongs to an
 * account, and offers two buttons. The card keeps no state of its own: hasCard picks the title,
 * subtitle and confirm label, and the buttons only pass taps on to onCancel or onConfirm. The
 * result of isTvdpiOrLower() is read once per composition and picks every font size, padding and
 * button width. The private DialogButton helper draws both buttons in the same pill shape so that
 * only their colours and widths differ.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.attivitapp_tablet.ui.fragments.signUpStyle

/**
 * Shows a modal prompt that the entered email already exists.  Title, subtitle
 * and confirm button text depend on whether the existing account has a card.
 *
 * @param field    The value entered by the user, shown upper-cased.
 * @param hasCard  Whether the existing account already has a card.
 * @param onCancel Called when the user presses the exit button.
 * @param onConfirm Called when the user confirms.
 */
@Composable
fun SignUpExistingEmailPage(
    field: String,
    hasCard: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The result is kept in one local value so that all sizes below use the same branch, and when
    // it is true each size takes the larger option, for example 37sp rather than 30sp for the
    // title.
    val tvdpiOrLower = isTvdpiOrLower()

    // Shadow is applied before clip so it is drawn outside the 30dp rounded outline; clipping
    // first would cut the shadow off, and background last fills only the clipped shape.
    Box(
        modifier = modifier
            .fillMaxSize()
            .shadow(4.dp, RoundedCornerShape(30.dp))
            .clip(RoundedCornerShape(30.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // The column spans the full width but keeps its natural height, so the Box's center
        // alignment places the text and buttons in the vertical middle of the card.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header line 1
            Text(
                text = stringResource(
                    if (hasCard) R.string.existing_email_title
                    else R.string.existing_email_wo_pass_title,
                ),
                style = signUpStyle(FontWeight.ExtraBold, if (tvdpiOrLower) 37.sp else 30.sp),
                modifier = Modifier.padding(top = if (tvdpiOrLower) 4.dp else 0.dp, bottom = 16.dp),
            )

            // Header line 2 (field value, orange)
            Text(
                text = field.uppercase(),
                style = signUpStyle(FontWeight.ExtraBold, if (tvdpiOrLower) 36.sp else 34.sp, Orange),
                modifier = Modifier.padding(top = if (tvdpiOrLower) 4.dp else 0.dp, bottom = 16.dp),
            )

            // Subtitle
            Text(
                text = stringResource(
                    if (hasCard) R.string.existing_email_subtitle
                    else R.string.existing_email_wo_pass_subtitle,
                ),
                style = signUpStyle(FontWeight.Normal, if (tvdpiOrLower) 28.sp else 24.sp),
            )

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The exit button has the same 80dp height as the confirm button but is narrower,
                // 250dp against 400dp when tvdpiOrLower is true.
                DialogButton(
                    text = stringResource(R.string.signup_exit),
                    width = if (tvdpiOrLower) 250.dp else 220.dp,
                    background = LightGray,
                    contentColor = CancelText,
                    textSize = if (tvdpiOrLower) 28.sp else 20.sp,
                    onClick = onCancel,
                )
                // An empty fixed-width Box acts as the gap between the two buttons, since the Row
                // centers its children with no spacing of its own.
                Box(Modifier.width(if (tvdpiOrLower) 36.dp else 34.dp))
                // With hasCard true the label comes from signup_merge, otherwise from
                // signup_perfect; in both cases a tap calls onConfirm.
                DialogButton(
                    text = stringResource(if (hasCard) R.string.signup_merge else R.string.signup_perfect),
                    width = if (tvdpiOrLower) 400.dp else 350.dp,
                    background = Green,
                    contentColor = Color.White,
                    textSize = if (tvdpiOrLower) 28.sp else 20.sp,
                    onClick = onConfirm,
                )
            }
        }
    }
}

// ── helpers ───────────────────────────────────────────────────────────────────

@Composable
private fun DialogButton(
    text: String,
    width: Dp,
    background: Color,
    contentColor: Color,
    textSize: TextUnit,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so the fill and the touch ripple both follow the
    // 64dp rounded shape. That radius is larger than half the 80dp height, which makes fully
    // rounded ends.
    Box(
        modifier = Modifier
            .width(width)
            .height(80.dp)
            .clip(RoundedCornerShape(64.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label keeps its natural size and is centered in the fixed-size pill, so long text is
        // not stretched to fit.
        Text(
            text = text,
            style = signUpStyle(FontWeight.ExtraBold, textSize, contentColor),
        )
    }
}

/**
 * Colours use the ARGB hex form, so the first byte is alpha and 0xFF means fully opaque.
 */
private val Orange = Color(0xFFF58220)
private val Green = Color(0xFF198038)
private val LightGray = Color(0xFFF3F5F9)
/**
 * The 0x80 alpha makes the cancel text half-transparent black, which shows as grey on the
 * LightGray button.
 */
private val CancelText = Color(0x80000000)
