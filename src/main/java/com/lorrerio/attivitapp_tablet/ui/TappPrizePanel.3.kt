/*
 * Renders the prize cards held in the shared TappPrizePanelState as a vertical list, writing each
 * slot's measured y offset back into that state's cardTops on every layout pass. Hidden cards keep
 * their slot as a short gap, so the recorded tops always follow list order.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp

// Lays out the prize cards in a column, recording each card's top offset and
// showing a spacer in place of cards whose keys are in the hidden set.
@Composable
private fun PrizeList(
    state: TappPrizePanelState,
    callbacks: TappPrizeCallbacks,
    images: PrizeImages,
    tvdpi: Boolean,
    animate: Boolean,
) {
    // On tvdpi screens the bottom padding drops to zero; the top padding stays 4dp either way.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = if (tvdpi) 0.dp else 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The index i keys cardTops and is passed to PrizeCard, so both stay aligned with the
        // card's position in state.cards.
        state.cards.forEachIndexed { i, ui ->
            Box(
                Modifier.onGloballyPositioned { coords ->
                    state.cardTops[i] = coords.positionInParent().y
                }
            ) {
                // The Box wraps hidden cards too, so their cardTops entry still updates, to the
                // spacer's offset.
                if (ui.key !in state.hiddenKeys) {
                    PrizeCard(ui, i, state, callbacks, images, tvdpi, animate)
                } else {
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
