/*
 * Provides two layout helpers: a composable that overlays a 20 dp alert badge at its bottom-right
 * corner, and a modifier that shifts content up and shrinks its reported height by the same
 * amount.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorrerio.attivitapp_tablet.R

// A composable that wraps content in a box with an optional alert badge, and a
// modifier that pulls the content upward by a given amount.
@Composable
private fun WithAlert(alert: Boolean, modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The extra 4 dp makes the outer box taller than the content, so the bottom-aligned badge
        // ends 4 dp below the content's lower edge.
        Box(modifier = Modifier.padding(bottom = if (alert) 4.dp else 0.dp)) { content() }
        if (alert) {
            Image(
                painter = painterResource(R.drawable.btn_alert),
                contentDescription = null,
                modifier = Modifier.size(20.dp).align(Alignment.BottomEnd)
            )
        }
    }
}

private fun Modifier.pullUp(amount: Dp): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Riduci l'altezza del layout per rimuovere lo spazio
    val pxPull = amount.roundToPx()
    // A 10 dp pull on 30 dp content reports 20 dp; a pull larger than the content clamps to zero
    // instead of going negative.
    val newHeight = (placeable.height - pxPull).coerceAtLeast(0)

    layout(placeable.width, newHeight) {
        // Sposta il contenuto verso l'alto di "amount"
        placeable.place(0, -pxPull)
    }
}
