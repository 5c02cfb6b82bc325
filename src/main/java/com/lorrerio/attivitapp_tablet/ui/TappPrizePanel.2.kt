/*
 * Draws a yellow rounded pill at the top right of the prize panel, holding a wifi icon and
 * optional text, driven by TappPrizePanelState. Taps on the icon are reported through
 * TappPrizeCallbacks. Nothing renders unless cacheVisible is set. cacheFade makes the pill fade in
 * once, cacheTextVisible adds the string resource, and tvdpi picks a larger font.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Used only as the pill background.
 */
private val Yellow = Color(0xFFFFE857)

/** Pill giallo in alto a destra con icona wifi e testo opzionale. */
@Composable
private fun CachePill(state: TappPrizePanelState, callbacks: TappPrizeCallbacks, tvdpi: Boolean) {
    // The return comes before `remember`, so hiding and then reshowing the pill discards the
    // Animatable and the fade runs again.
    if (!state.cacheVisible) return
    // Con `cacheFade` la pillola parte invisibile e compare con un fade-in lineare di 800 ms.
    val alpha = remember { Animatable(if (state.cacheFade) 0f else 1f) }
    // Keyed on Unit, this runs once per entry into composition. Changing cacheFade while the pill
    // stays visible neither starts nor repeats the fade.
    LaunchedEffect(Unit) {
        if (state.cacheFade) alpha.animateTo(1f, tween(800, easing = LinearEasing))
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // animateContentSize sits before clip and background, so the yellow shape follows the
        // animated width when the text toggles. A 64 dp radius exceeds half of the 57 dp icon
        // height, which fully rounds the ends.
        Row(
            modifier = Modifier
                .padding(end = 12.dp)
                .graphicsLayer { this.alpha = alpha.value }
                .animateContentSize()
                .clip(RoundedCornerShape(64.dp))
                .background(Yellow),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With indication set to null, tapping the icon shows no ripple.
            val icInteraction = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(R.drawable.alert_icon_wifi),
                contentDescription = null,
                modifier = Modifier
                    .size(57.dp)
                    .clickable(interactionSource = icInteraction, indication = null) { callbacks.onCacheIconClick() }
            )
            if (state.cacheTextVisible) {
                // Font is 22 sp with tvdpi, otherwise 19 sp.
                BasicText(
                    text = stringResource(state.cacheText),
                    modifier = Modifier.padding(end = 20.dp),
                    style = TextStyle(Color.Black, fontSize = if (tvdpi) 22.sp else 19.sp, fontWeight = FontWeight.Normal, fontFamily = nunito)
                )
            }
        }
    }
}
