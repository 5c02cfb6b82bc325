/*
 * Draws the birthday step of a sign-up flow: a title, three date fields supplied by the caller in
 * one row, an optional validation message, and a "not now" and "next" button pair. The page holds
 * no state of its own. The caller owns the field contents and decides through showError whether
 * the message shows. Taps go straight to onCancel and onNext. When isTvdpiOrLower() returns true,
 * paddings and text sizes switch to larger values.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower

/**
 * ScreenBackground is also the fill of the cancel button, so that button shows only its text
 * against the page.
 */
private val ScreenBackground = Color(0xFFF3F5F9)
private val ErrorRed = Color(0xFFDF4135)
private val DefaultButton = Color(0xFFF58220)
private val CancelText = Color(0x80000000)

@Composable
fun SignUpBirthdayPage(
    showError: Boolean,
    onNext: () -> Unit,
    onCancel: () -> Unit,
    dayField: @Composable (Modifier) -> Unit,
    monthField: @Composable (Modifier) -> Unit,
    yearField: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    buttonColor: Color? = null,
    buttonContentColor: Color? = null,
) {
    // For example, isCompact picks 26.sp button text instead of 22.sp and a 32.dp title top
    // padding instead of 16.dp.
    val isCompact = isTvdpiOrLower()
    val cardPadding = 16.dp
    val cardTopPadding = if (isCompact) 32.dp else 16.dp
    val buttonPadding = if (isCompact) 18.dp else 16.dp
    val buttonTextSize = if (isCompact) 26.sp else 22.sp
    val buttonGap = if (isCompact) 20.dp else 16.dp
    val maxButtonWidth = 300.dp
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 110.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.signup_birthday_title),
            modifier = Modifier.padding(top = cardTopPadding, bottom = cardPadding),
            style = signUpStyle(FontWeight.Normal, if (isCompact) 20.sp else 18.sp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
        ) {
            // Each field gets weight 1f, so the three split the row width into equal thirds; this
            // holds only if each caller's composable applies the modifier it receives.
            dayField(Modifier.weight(1f))
            monthField(Modifier.weight(1f))
            yearField(Modifier.weight(1f))
        }
        // The error line appears only while showError is true, and its 20.sp size does not follow
        // isCompact.
        if (showError) {
            Text(
                text = stringResource(R.string.form_validator_birthday),
                style = signUpStyle(FontWeight.Normal, 20.sp, ErrorRed),
            )
        }
        Row(modifier = Modifier.padding(top = buttonGap)) {
            // The outer 4.dp padding sits outside the tap area, while buttonPadding is applied
            // after clickable and so lies inside both the background and the tap region. With a
            // fixed 300.dp width, the two buttons need 608.dp of row width, gaps included.
            Box(
                modifier = Modifier
                    .padding(end = 4.dp)
                    .width(maxButtonWidth)
                    .background(ScreenBackground, RoundedCornerShape(64.dp))
                    .clickable(onClick = onCancel)
                    .padding(all = buttonPadding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.not_now),
                    style = signUpStyle(FontWeight.ExtraBold, buttonTextSize, CancelText)
                        .copy(textAlign = TextAlign.Center),
                )
            }
            // The shadow is applied before the background with the same shape, so the shadow
            // follows the rounded outline. A null buttonColor falls back to DefaultButton, and a
            // null buttonContentColor gives white text.
            val buttonShape = RoundedCornerShape(45.dp)
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .width(maxButtonWidth)
                    .shadow(2.dp, shape = buttonShape)
                    .background(buttonColor ?: DefaultButton, buttonShape)
                    .clickable(onClick = onNext)
                    .padding(all = buttonPadding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.next),
                    style = signUpStyle(FontWeight.ExtraBold, buttonTextSize, buttonContentColor ?: Color.White)
                        .copy(textAlign = TextAlign.Center),
                )
            }
        }
    }
}
