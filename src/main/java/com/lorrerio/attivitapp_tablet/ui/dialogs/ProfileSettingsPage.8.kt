/*
 * Provides small private building pieces for a profile settings dialog: an orange question-mark
 * badge that shows a tooltip at its end side, an animated on/off switch built from plain boxes,
 * and a helper for centered Nunito text styles. The switch keeps no state of its own. The caller
 * passes `checked` and receives the flipped value through `onCheckedChange`, then recomposes with
 * it so the thumb animates to the new position.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.ui.compose.Tooltip
import com.lorrerio.attivitapp_tablet.ui.compose.TooltipSide
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Shared accent for the info badge and the switch's track and thumb when on.
 */
private val Orange = Color(0xFFF58220)

@Composable
private fun InfoButton(tooltip: String) {
    // The 24.dp circle is the anchor content, and the tooltip text shows on its END side.
    Tooltip(tooltip, TooltipSide.END, fontSize = 16.sp) {
        Box(Modifier.size(24.dp).clip(CircleShape).background(Orange), Alignment.Center) {
            Text("?", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun ConsentSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The thumb overhangs the track by 4.dp at both ends.
    val w = 44.dp; val h = 26.dp
    // With w = 44 and h = 26, the 26.dp thumb sits at 22.dp when on, spanning 22 to 48, and at
    // -4.dp when off, spanning -4 to 22.
    val thumb by animateDpAsState(if (checked) w - h + 4.dp else (-4).dp, label = "thumb")
    // Padding comes before `clickable`, so the vertical 13.dp margins are not touch targets and
    // only the 44×26 area toggles.
    Box(
        Modifier.padding(top = 13.dp, end = 5.dp, bottom = 13.dp).clickable { onCheckedChange(!checked) }.size(w, h),
        Alignment.CenterStart
    ) {
        // track (lower than the thumb)
        Box(
            Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(9.dp))
                .background(if (checked) Orange.copy(alpha = 0.5f) else Color(0x61000000))
        )
        // thumb
        Box(
            Modifier
                .offset(x = thumb)
                .size(h)
                .shadow(3.dp, CircleShape)
                .background(if (checked) Orange else Color(0xFFECECEC), CircleShape)
        )
    }
}

/**
 * `color` defaults to black, and the text is always centered.
 */
private fun profileStyle(weight: FontWeight, size: TextUnit, color: Color = Color.Black) =
    TextStyle(
        color = color, fontSize = size, fontWeight = weight,
        fontFamily = nunito, textAlign = TextAlign.Center,
        platformStyle = PlatformTextStyle(includeFontPadding = true)
    )
