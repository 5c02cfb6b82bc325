/*
 * Shared Compose pieces: two helpers read the current configuration to pick tablet layout and side
 * margins, a pill button themes Material3 Button, and a text shrinks its font to fit. All of them
 * read composition locals, so they run only inside composable code.
 */
package com.lorrerio.restlibrary.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

/**
 * Smallest width ignores rotation: a 411dp phone gives false, a 600dp tablet gives true.
 */
@Composable
fun isTabletLayout(): Boolean = LocalConfiguration.current.smallestScreenWidthDp >= 600

@Composable
fun activityHorizontalMargin(): Dp {
    // Current width changes with rotation: 900dp gives 64.dp, 800dp gives 16.dp.
    return if (LocalConfiguration.current.screenWidthDp >= 820) 64.dp else 16.dp
}

@Composable
fun LorrerioButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = LorrerioTextStyles.Button,
    contentPadding: PaddingValues = PaddingValues(horizontal = 64.dp, vertical = 16.dp),
    minWidth: Dp = Dp.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Disabled colors match the enabled ones, so enabled only blocks clicks. defaultMinSize
    // applies only where the parent leaves size open, and Dp.Unspecified sets no width minimum.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.defaultMinSize(minWidth = minWidth, minHeight = 1.dp),
        shape = RoundedCornerShape(32.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LorrerioColors.ButtonFill,
            contentColor = textStyle.color,
            disabledContainerColor = LorrerioColors.ButtonFill,
            disabledContentColor = textStyle.color,
        ),
        border = BorderStroke(2.dp, LorrerioColors.ButtonStroke),
        contentPadding = contentPadding,
    ) {
        // The default maxLines is unlimited, so labels wrap unless the caller caps them.
        Text(
            text = text,
            style = textStyle,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun AutoSizeText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    minFontSize: androidx.compose.ui.unit.TextUnit = 12.sp,
    textAlign: TextAlign = TextAlign.Center,
) {
    // Candidate sizes run from minFontSize to the style's size in 1.sp steps, and the largest that
    // fits is kept. A 20.sp style with the 12.sp default gives nine candidates.
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(textAlign = textAlign),
        maxLines = maxLines,
        autoSize = TextAutoSize.StepBased(
            minFontSize = minFontSize,
            maxFontSize = style.fontSize,
            stepSize = 1.sp,
        ),
    )
}
