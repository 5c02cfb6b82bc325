/*
 * Shows a card centred on the screen: a plain Android View with a white rounded background fills
 * the area behind CardViewTransitionPage, which receives the state, both callbacks and the cover
 * painter.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.viewinterop.AndroidView

@Composable
private fun CardViewTransitionRoute(
    state: CardViewTransitionState,
    cover: ImageBitmap,
    onShowPrizes: () -> Unit,
    onExit: () -> Unit
) {
    // Keyed on cover, so the painter is rebuilt only when a different bitmap is passed.
    val background = remember(cover) { BitmapPainter(cover) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(contentAlignment = Alignment.TopStart) {
            // matchParentSize lets the inner Box take its size from CardViewTransitionPage alone,
            // and the white view then stretches to that size.
            AndroidView(
                factory = { context: Context ->
                    View(context).apply {
                        // Android shared-element transitions pair views by this name.
                        transitionName = "card_view_coins"
                        this.background = GradientDrawable().apply {
                            setColor(android.graphics.Color.WHITE)
                            // Converts 30 dp to pixels, e.g. density 2.0 gives a 60 px radius.
                            cornerRadius = 30f * context.resources.displayMetrics.density
                        }
                    }
                },
                modifier = Modifier.matchParentSize()
            )
            CardViewTransitionPage(
                state = state,
                onShowPrizes = onShowPrizes,
                onExit = onExit,
                painter = background
            )
        }
    }
}
