/*
 * Shows a full-screen, stateless onboarding question with a title, a description and two tall
 * buttons, and reports the choice through onAnswer: false for the first (no) button and true for
 * the second (yes). The caller decides what each answer leads to.
 */
package com.lorrerio.restlibrary.onboarding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.ui.components.AutoSizeText
import com.lorrerio.restlibrary.ui.components.LorrerioButton
import com.lorrerio.restlibrary.ui.components.activityHorizontalMargin
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

@Composable
fun FloatingPage(
    onAnswer: (accept: Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both buttons share this style, so their labels use 14sp while keeping the rest of the button
    // text style.
    val buttonStyle = LorrerioTextStyles.Button.copy(fontSize = 14.sp)

    // Content is centred on both axes, and the activity margin pads all four sides, not only the
    // horizontal ones.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LorrerioColors.BluDark)
            .padding(activityHorizontalMargin()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title starts from 42sp with a 52sp line height and is capped at two lines.
        AutoSizeText(
            text = stringResource(R.string.onboarding_floating_title),
            style = LorrerioTextStyles.Title.copy(lineHeight = 52.sp, fontSize = 42.sp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            maxLines = 2
        )
        Text(
            text = stringResource(R.string.onboarding_floating_desc),
            style = LorrerioTextStyles.Description,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 32.dp),
        )
        // Its bottom padding reuses the activity margin as the gap to the yes button, and both
        // buttons are 250dp tall with 8dp inner padding.
        LorrerioButton(
            text = stringResource(R.string.onboarding_floating_no).uppercase(),
            onClick = { onAnswer(false) },
            modifier = Modifier.padding(bottom = activityHorizontalMargin()).height(250.dp),
            textStyle = buttonStyle,
            contentPadding = PaddingValues(8.dp),
        )
        // Only this button passes maxLines = 1; the no button keeps LorrerioButton's default.
        LorrerioButton(
            text = stringResource(R.string.onboarding_floating_yes).uppercase(),
            onClick = { onAnswer(true) },
            modifier = Modifier.height(250.dp),
            textStyle = buttonStyle,
            contentPadding = PaddingValues(8.dp),
            maxLines = 1
        )
    }
}
