/*
 * Builds the onboarding verification screen, where the user enters a six-digit pairing code, opens
 * a QR scanner or asks for the code to be sent again. The page holds no code state of its own: the
 * caller passes in the current code, an optional error resource and the send state, and gets back
 * edits and button taps through callbacks. PairingCodeField sends only cleaned digit strings
 * upward and draws six boxes from whatever code it is given. The resend button and its spinner
 * share one Box, so the spinner appears exactly where the button sits.
 */
package com.lorrerio.restlibrary.onboarding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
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
 * Sets the number of boxes drawn and the maximum length of the code that is accepted. The input
 * filter and the highlight clamp both depend on it.
 */
const val PAIRING_CODE_LENGTH = 6

/**
 * Verification screen: the user enters the 6-digit pairing code, with an
 * alternative "scan a QR code" entry point below it and a resend (deliver code)
 * action at the bottom. The resend button is covered by a spinner while loading
 * and dimmed while a cooldown label is shown.
 */
@Composable
fun VerificationPage(
    code: String,
    onCodeChange: (String) -> Unit,
    errorRes: Int?,
    deliverState: DeliverCodeState,
    onScanQr: () -> Unit,
    onDeliverCode: () -> Unit,
    modifier: Modifier = Modifier,
    codeFocusRequester: FocusRequester = remember {
    // This default keeps a requester across recompositions. A caller that wants to move focus into
    // the code field from outside passes its own instance.
    FocusRequester()
},
) {
    // The button size, text style and padding below are shared by the scan and resend buttons, so
    // both buttons match.
    val buttonTextSize = 18.sp
    val textStyle = LorrerioTextStyles.Button.copy(fontSize = buttonTextSize, fontWeight = FontWeight.Bold)
    val contentPadding = PaddingValues(
        horizontal = 8.dp,
        vertical = 10.dp,
    )

    // Scrolling keeps the whole column reachable on short screens or when the soft keyboard takes
    // up space.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LorrerioColors.BluDark)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = activityHorizontalMargin(), vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        AutoSizeText(
            text = stringResource(R.string.onboarding_verification_title),
            style = LorrerioTextStyles.Title ,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
        )
        Text(
            text = stringResource(R.string.onboarding_verification_desc),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            style = LorrerioTextStyles.Description,
            textAlign = TextAlign.Center,
        )
        // The 48dp side padding here is also used by the scan button and the resend Box, so all
        // three line up to the same width.
        PairingCodeField(
            code = code,
            onCodeChange = onCodeChange,
            focusRequester = codeFocusRequester,
            modifier = Modifier.padding(horizontal = 48.dp),
        )
        // errorRes is a string resource id. The error line is shown only while it is non-null.
        if (errorRes != null) {
            Text(
                text = stringResource(errorRes),
                modifier = Modifier
                    .padding(top = 8.dp),
                style = LorrerioTextStyles.Body.copy(color = LorrerioColors.OrangeError),
                textAlign = TextAlign.Center,
            )
        }

        Text(
            text = stringResource(R.string.onboarding_verification_divider),
            modifier = Modifier
                .padding(top = 20.dp, bottom = 12.dp)
                .alpha(0.7f),
            style = LorrerioTextStyles.Body
                .copy(fontSize = 14.sp),
        )


        LorrerioButton(
            text = stringResource(R.string.onboarding_verification_scan_qr),
            onClick = onScanQr,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp),
            contentPadding = contentPadding,
            textStyle = textStyle,
        )

        // Both children are centred in this Box, so the spinner draws over the middle of the
        // resend button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 48.dp, top = 16.dp, end = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A non-null cooldown label does three things: it replaces the resend text, disables
            // the button and dims it to 0.6 alpha.
            val seconds = deliverState.cooldownLabel
            // The button can be tapped only when it is not loading and no cooldown is running.
            // While loading its alpha is 0, so it still takes up its space and the layout does not
            // jump when the spinner replaces it.
            LorrerioButton(
                text = seconds
                    ?: stringResource(R.string.onboarding_verification_resend),
                onClick = onDeliverCode,
                enabled = !deliverState.loading && seconds == null,
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (deliverState.loading) 0f else if (deliverState.cooldownLabel != null) 0.6f else 1f),
                contentPadding = contentPadding,
                textStyle = textStyle,
            )
            if (deliverState.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                )
            }
        }
    }
}

/**
 * The pairing code entry: six fixed boxes drawn as the decoration of a
 * [BasicTextField] that owns input, focus and the keyboard. Numeric-only,
 * clamped to six digits.
 */
@Composable
private fun PairingCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // This flag is updated by onFocusChanged and is used only to decide which box gets the
    // highlight.
    var focused by remember { mutableStateOf(false) }

    // The field's value is always the caller's code, so any edit that is not passed up is thrown
    // away. For example, pasting "12-34 567" sends "123456". Typing a letter filters down to the
    // same code, so no callback fires and the letter never shows.
    BasicTextField(
        value = code,
        onValueChange = { input ->
            val digits = input.filter { it.isDigit() }.take(PAIRING_CODE_LENGTH)
            if (digits != code) onCodeChange(digits)
        },
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // While the field has focus, the box at the next empty position is highlighted.
                // The index is clamped to 5, so a full code keeps the last box highlighted. For
                // example, "123" highlights box 3 and "123456" highlights box 5.
                repeat(PAIRING_CODE_LENGTH) { index ->
                    val highlighted = focused && index == code.length.coerceAtMost(PAIRING_CODE_LENGTH - 1)
                    // The background and the border share one shape, so the border follows the
                    // rounded fill exactly.
                    val boxShape = RoundedCornerShape(12.dp)
                    // Giving each box weight 1 splits the row width into six equal parts after the
                    // five 6dp gaps.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp)
                            .background(color = Color.White, shape = boxShape)
                            .border(
                                width = if (highlighted) 2.dp else 1.dp,
                                color = if (highlighted) LorrerioColors.Blu else LorrerioColors.FieldStroke,
                                shape = boxShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Positions past the end of the code show an empty string, so boxes still
                        // waiting for a digit stay blank.
                        Text(
                            text = code.getOrNull(index)?.toString().orEmpty(),
                            style = LorrerioTextStyles.Body.copy(color = LorrerioColors.BluDark3, fontSize = 22.sp),
                        )
                    }
                }
            }
        },
    )
}
