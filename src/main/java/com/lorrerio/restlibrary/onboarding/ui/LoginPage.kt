/*
 * Renders a stateless email login screen and its bordered text field. The caller owns the email
 * and the error state: LoginPage shows `email`, reports each edit through `onEmailChange`, and
 * calls `onLogin` when the button is pressed. An error line appears only when `errorRes` is
 * non-null. LorrerioTextField is a controlled single-line field that draws its own hint and frame
 * around the platform text input.
 */
package com.lorrerio.restlibrary.onboarding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.ui.components.AutoSizeText
import com.lorrerio.restlibrary.ui.components.LorrerioButton
import com.lorrerio.restlibrary.ui.components.activityHorizontalMargin
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

/**
 * The caller must pass the updated value back as `email` after `onEmailChange`, or the typed text
 * is dropped on the next recomposition.
 */
@Composable
fun LoginPage(
    email: String,
    onEmailChange: (String) -> Unit,
    errorRes: Int?,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Centering vertically keeps the whole group in the middle of the screen, so showing the error
    // line shifts the other elements up and down.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LorrerioColors.BluDark)
            .padding(horizontal = activityHorizontalMargin()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AutoSizeText(
            text = stringResource(R.string.onboarding_login_title),
            style = LorrerioTextStyles.Title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
        )
        Text(
            text = stringResource(R.string.onboarding_login_desc),
            style = LorrerioTextStyles.Description,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 32.dp)
        )
        // The email keyboard type only changes the on-screen keyboard layout; no format check
        // happens here.
        LorrerioTextField(
            value = email,
            onValueChange = onEmailChange,
            hint = stringResource(R.string.login_editext_hint),
            keyboardType = KeyboardType.Email
        )
        // `errorRes` is a string resource id. When it is null, the text and its 16dp top padding
        // are left out entirely rather than kept as blank space.
        if (errorRes != null) {
            Text(
                text = stringResource(errorRes),
                style = LorrerioTextStyles.Body.copy(
                    color = LorrerioColors.OrangeError
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp)
            )
        }
        // This fixed gap keeps the button 16dp below whichever element is last, the field or the
        // error text.
        Spacer(Modifier.height(16.dp))
        // `onLogin` takes no arguments, so the caller reads the email it already holds.
        LorrerioButton(
            text = stringResource(R.string.onboarding_login),
            onClick = onLogin,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
        )
    }
}

@Composable
internal fun LorrerioTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier
) {
    // The background and the border share one shape so that their 14dp corners line up.
    val shape = RoundedCornerShape(14.dp)
    // `singleLine` keeps the input on one line that scrolls horizontally instead of wrapping.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .border(1.dp, LorrerioColors.FieldStroke, shape),
        textStyle = LorrerioTextStyles.Body.copy(
            color = Color.Black,
            fontSize = 18.sp
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        decorationBox = { inner ->
            Box(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 18.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The hint is drawn in the same box as the input and only while `value` is empty,
                // so it disappears once the first character is typed.
                if (value.isEmpty()) {
                    Text(
                        text = hint,
                        style = LorrerioTextStyles.Body.copy(
                            color = Color.Gray,
                            fontSize = 18.sp
                        )
                    )
                }
                // This draws the editable text and cursor. Leaving it out would show the frame and
                // hint but no input.
                inner()
            }
        }
    )
}
