/*
 * Draws the confirmation band of a prize panel for one card, choosing between a progress ring and
 * a confirm prompt with a tap target. The choice rests only on whether the shared panel state's
 * sendingKey equals this card's key, so at most one card per sendingKey value shows the ring.
 * Tapping the gray button passes the card to the shared callbacks' onConfirm, and the tvdpi flag
 * switches padding, widths and font sizes between two layouts.
 */
package com.lorrerio.attivitapp_tablet.ui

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
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Both colours are full-opacity ARGB values, with FF as the alpha byte.
 */
private val ConfirmGreen  = Color(0xFF198038)
private val ButtonGray    = Color(0xFFF3F5F9)

// Confirmation side of the prize panel: a green band with a progress indicator
// while sending, or a confirm prompt with a tap target otherwise.
@Composable
private fun ConfirmSide(
    card:     PrizeCardUi,
    state:    TappPrizePanelState,
    callbacks:TappPrizeCallbacks,
    tvdpi:    Boolean,
    animate:  Boolean,
) {
    // A null or different sendingKey yields false, so the prompt is shown.
    val isSending = state.sendingKey == card.key
    // The row keeps at least 96dp of height, so switching between the ring and the prompt does not
    // shrink the band.
    Row(
        modifier              = Modifier.fillMaxWidth()
            .heightIn(min = 96.dp)
            .background(ConfirmGreen),
                            horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSending) {
            // Without animation a fixed partial ring is shown
             if (animate) {
                // With no progress argument the indicator spins on its own.
                CircularProgressIndicator(
                    modifier  = Modifier.size(48.dp),
                    color     = Color.White,
                    strokeWidth = 4.dp,
                )
            } else {
                // The lambda always returns 0.75, so three quarters of the ring stays drawn
                // without any animation running.
                CircularProgressIndicator(
                    modifier  = Modifier.size(48.dp),
                    color     = Color.White,
                    strokeWidth = 4.dp,
                    progress = { 0.75f },
                )
            }
        } else {
            // PRIZE cards get the prize wording, and every other kind falls back to the promo
            // wording.
            BasicText(
                text       = stringResource(
                                if (card.kind == PrizeKind.PRIZE) R.string.prize_confermation
                                else R.string.tapp_promo_confermation),
                modifier   = Modifier.padding(start = if (tvdpi) 0.dp  else 14.dp),
                style      = TextStyle(
                                color      = Color.White,
                                fontSize   = if (tvdpi) 20.sp else 21.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = nunito,
                ),
            )
            // Gray confirm button
            val onCardClick = remember(card, callbacks) { { callbacks.onConfirm(card) } }
            // Modifier order matters here: the first padding sits outside the clip, so that margin
            // is neither rounded nor clickable. Clip comes before background and clickable, so
            // both the fill and the touch ripple follow the 64dp rounded shape, and the last
            // padding lies inside the clickable area.
            Box(
                modifier = Modifier
                    .padding(start = if (tvdpi) 60.dp else 32.dp, end = if (tvdpi) 0.dp else 8.dp)
                    .width(if (tvdpi)200.dp else 180.dp)
                    .clip(RoundedCornerShape(64.dp))
                    .background(ButtonGray)
                    .clickable(onClick = onCardClick)
                    .padding(horizontal = 30.dp, vertical = if (tvdpi) 18.dp else 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The text colour is black with a density-dependent alpha byte, B3 for tvdpi and
                // CC otherwise, so the tvdpi label is slightly lighter.
                BasicText(
                    text       = stringResource(R.string.prize_yes),
                    style      = TextStyle(
                                    color = Color(if (tvdpi) 0xB3000000 else 0xCC000000),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = nunito,
                                    textAlign = TextAlign.Center,
                                ),
                )
            }
        }
    }
}
