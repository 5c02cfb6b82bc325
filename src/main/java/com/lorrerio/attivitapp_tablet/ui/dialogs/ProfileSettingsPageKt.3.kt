/*
 * Builds parts of a profile settings screen in Compose: phone and birthday fields that wrap
 * ReadOnlyField and send taps to ProfileSettingsActions, an animated gradient progress bar drawn
 * on a Canvas, and a row that puts a string-resource label beside caller content. The fields read
 * a ProfileSettingsState passed in by the caller and keep no state of their own; only the progress
 * bar holds animation state.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.lorrerio.attivitapp_tablet.R

/**
 * Gradient endpoints for the progress fill, running from the bar's left edge to the right edge of
 * the filled part.
 */
private val GradientStart = Color(0xFFF5AC3F)
private val GradientEnd = Color(0xFFF33A00)

/**
 * Forwards phoneLocked and phoneError to ReadOnlyField; the click lambda is remembered on state,
 * showTooltip and actions, so it is rebuilt whenever any of them changes.
 */
@Composable
private fun EditContentPhoneField(
    state: ProfileSettingsState,
    textSize: TextUnit,
    actions: ProfileSettingsActions,
    showTooltip: () -> Unit
) {
    // A locked phone number only shows the tooltip instead of opening the editor
    val onClick: () -> Unit = remember(state, showTooltip, actions) {
        { if (state.phoneLocked) showTooltip() else actions.onPhoneClick() }
    }
    ReadOnlyField(
        state.phone,
        stringResource(R.string.profile_phone_hint),
        R.drawable.phone,
        textSize,
        onClick,
        state.phoneLocked,
        state.phoneError
    )
}

@Composable
private fun EditContentBirthdayField(
    state: ProfileSettingsState,
    textSize: TextUnit,
    actions: ProfileSettingsActions
) {
    // Remembering the method reference on actions hands ReadOnlyField the same callback across
    // recompositions until actions changes.
    val onClick = remember(actions) { actions::onBirthdayClick }
    ReadOnlyField(
        state.birthday,
        stringResource(R.string.profile_birthday_input),
        R.drawable.birthday_cake,
        textSize,
        onClick
    )
}

@Composable
private fun ProgressBar(progress: Float, modifier: Modifier) {
    // Eases from the previous value to the new progress over 500 ms instead of jumping.
    val animProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(500),
        label = "bar"
    )
    Canvas(modifier.fillMaxWidth().height(15.dp)) {
        val strokePx = 1.dp.toPx()
        // Insets the bar by one stroke width on each side, e.g. a 300px canvas with a 2px stroke
        // gives 296px, and progress 0.5 fills 148px.
        val maxWidth = size.width - strokePx * 2
        val barW = maxWidth * animProgress
        // Zero or negative progress draws nothing.
        if (barW <= 0f) return@Canvas

        // Caps the radius at half the inner height; at 15dp tall with a 1dp stroke the inner
        // height is 13dp, so 6.5dp is used instead of 10dp.
        val cornerRadius = 10.dp.toPx().coerceAtMost((size.height - strokePx * 2) / 2)
        // The gradient spans only the filled width, so the whole colour range shows at any
        // progress.
        drawRoundRect(
            brush = Brush.horizontalGradient(listOf(GradientStart, GradientEnd), strokePx, strokePx + barW),
            topLeft = Offset(strokePx, strokePx),
            size = Size(barW, size.height - strokePx * 2),
            cornerRadius = CornerRadius(cornerRadius)
        )
    }
}

@Composable
private fun LabeledRow(
    label: Int,
    textSize: TextUnit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(label),
            modifier = Modifier.weight(0.5f),
            style = profileStyle(FontWeight.Normal, textSize).copy(textAlign = TextAlign.Start)
        )
        content()
    }
}
