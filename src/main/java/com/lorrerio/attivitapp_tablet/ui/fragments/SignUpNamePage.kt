/*
 * Lays out the name step of a sign-up form as a centered column with a subtitle, two side-by-side
 * name fields that can each show an error line, and a rounded Next button. The caller owns the
 * field widgets and the validation state. SignUpNamePage passes each field slot and its error flag
 * to NameColumn, which gives the field a full-width modifier and puts the message below it. The
 * flag from isTvdpiOrLower chooses larger text and padding, and through keepSpace it also reserves
 * the error line's height when no error is shown.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower

private val ScreenBackground = Color(0xFFF3F5F9)
private val ErrorRed = Color(0xFFDF4135)
private val DefaultButton = Color(0xFFF58220)

@Composable
fun SignUpNamePage(
    firstNameError: Boolean,
    lastNameError: Boolean,
    onNext: () -> Unit,
    firstNameField: @Composable (Modifier) -> Unit,
    lastNameField: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    buttonColor: Color? = null,
    buttonContentColor: Color? = null,
) {
    // Read once and used by every size choice below, so all spacing switches together; e.g. when
    // true the subtitle gets 32dp top padding and 20sp text instead of 16dp and 18sp.
    val compactDensity = isTvdpiOrLower()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 110.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.signup_subtitle_names),
            modifier = Modifier.padding(top = if (compactDensity) 32.dp else 16.dp, bottom = 16.dp),
            style = signUpStyle(FontWeight.Normal, if (compactDensity) 20.sp else 18.sp),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both columns take weight 1f, so each gets half of the row's width left inside the
            // 110dp side padding. With keepSpace the row keeps the same height whether or not a
            // message shows, so the Next button below does not move when an error appears.
            NameColumn(
                modifier = Modifier.weight(1f),
                error = firstNameError,
                message = stringResource(R.string.form_validator_name),
                keepSpace = compactDensity,
                field = firstNameField,
            )

            NameColumn(
                modifier = Modifier.weight(1f),
                error = lastNameError,
                message = stringResource(R.string.form_validator_lastname),
                keepSpace = compactDensity,
                field = lastNameField,
            )
        }

        val buttonShape = RoundedCornerShape(45.dp)
        // Modifier order matters here: shadow and background are drawn in the 300dp-wide rounded
        // shape, clickable covers that whole area, and the last padding is inner space around the
        // label. Null colors fall back to DefaultButton for the fill and white for the text.
        Box(
            modifier = Modifier
                .padding(top = if (compactDensity) 18.dp else 16.dp)
                .width(300.dp)
                .shadow(2.dp, buttonShape)
                .background(buttonColor ?: DefaultButton, buttonShape)
                .clickable(onClick = onNext)
                .padding(if (compactDensity) 18.dp else 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.next),
                style = signUpStyle(
                    weight = FontWeight.ExtraBold,
                    size = if (compactDensity) 26.sp else 22.sp,
                    color = buttonContentColor ?: Color.White,
                ).copy(textAlign = TextAlign.Center),
            )
        }
    }
}

@Composable
private fun NameColumn(
    error: Boolean,
    message: String,
    keepSpace: Boolean,
    field: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
    ) {
        // The field slot is handed fillMaxWidth so it can span its column's share of the row; the
        // slot decides where to apply that modifier.
        field(Modifier.fillMaxWidth())
        // With keepSpace the message is laid out but drawn transparent while there is no error.
        if (error || keepSpace) {
            // Alpha 0 hides the text but keeps its layout height. softWrap false and maxLines 1
            // keep that height to a single line, so a long message cannot add lines and change the
            // reserved space.
            Text(
                text = message,
                modifier = Modifier.padding(start = 7.dp).alpha(if (error) 1f else 0f),
                softWrap = false,
                maxLines = 1,
                style = signUpStyle(FontWeight.Normal, if (keepSpace) 20.sp else 18.sp, ErrorRed)
                    .copy(textAlign = TextAlign.Start),
            )
        }
    }
}
