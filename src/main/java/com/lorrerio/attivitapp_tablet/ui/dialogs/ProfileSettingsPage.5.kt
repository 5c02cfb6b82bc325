/*
 * Two private composables for the profile settings dialog: a gender choice button and a save
 * button. The gender button is highlighted only when its value equals the current selection
 * string, and a tap reports its value through actions.onGender; whoever handles that call must
 * update the selection for the highlight to move. The save button takes its colours from
 * ProfileSettingsState and runs the click callback it is given.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R

/**
 * Used both as the selected gender background and as the save button colour when state.buttonColor
 * is null.
 */
private val Orange = Color(0xFFF58220)

@Composable
private fun GenderButton(
    label: Int,
    emoji: Int,
    value: String,
    selected: String,
    textSize: TextUnit,
    actions: ProfileSettingsActions,
    modifier: Modifier
) {
    val isSelected = selected == value

    // LocalDensity converte la dimensione del testo (sp) in dp per l'icona
    val density = LocalDensity.current
    // l'icona è leggermente più grande del testo
    val iconSizePx = with(density) { (textSize * 1.364f).toDp() }

    // Every case-sensitive occurrence of "emoji" is removed without trimming, so "emoji X" becomes
    // " X" with the leading space kept.
    val cleanLabel = stringResource(label).replace("emoji", "")

    Box(modifier = modifier.padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {

        // Shadow and background come before clickable, so the ripple fills the rounded tile.
        // Padding comes last, so it sits inside the touch area and does not shrink it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .shadow(elevation = 2.dp, RoundedCornerShape(6.dp))
                .background(
                    if (isSelected) Orange else Color.White,
                    RoundedCornerShape(6.dp)
                )
                .clickable { actions.onGender(value) }
                .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(emoji),
                contentDescription = null,
                modifier = Modifier.size(iconSizePx),
                contentScale = ContentScale.FillBounds
            )

            // Dropping font padding keeps the single text line centred against the icon instead of
            // pushed down by extra font spacing.
            Text(
                text = cleanLabel,
                maxLines = 1,
                style = profileStyle(
                    weight = FontWeight.Normal,
                    size = textSize,
                    color = if (isSelected) Color.White else Color.Black
                ).copy(
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                )
            )
        }
    }
}

@Composable
private fun SaveButton(state: ProfileSettingsState, onClick: () -> Unit) {
    // Clipping before background and clickable keeps both the colour and the ripple inside the
    // 45dp rounded shape.
    Box(
        modifier = Modifier
            .width(300.dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(45.dp))
            .background(state.buttonColor ?: Orange)
            .clickable(onClick = onClick)
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.profile_action),
            style = profileStyle(
                weight = FontWeight.ExtraBold,
                size = 20.sp,
                color = state.buttonTextColor
            )
        )
    }
}
