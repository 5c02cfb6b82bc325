/*
 * Lays out a white, scrollable tablet page that stacks a cache pill, an optional subscription
 * block and a prize list, along with the colours, animation timings, text styles and greyscale
 * filter used to draw them. TappPrizePage takes its scroll position and subscription flag from the
 * panel state. It passes the state, callbacks, image source and a density flag to each section in
 * that fixed top-to-bottom order. rememberPicture gives sections a bitmap that starts from the
 * image cache and falls back to a background load.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

private val CardGray = Color(0xFFDFDFDF)
/**
 * This is a plain Int rather than a Dp, so it has no unit until a caller applies one.
 */
private const val SubscriptionsCappedDp = 220

// Prize-list animation timings, in milliseconds.
private const val FillMillis = 2000
private const val FlipMillis = 500
private const val ScrollMillis = 3000

private val PromoBlue = Color(0xFF3889C6)
internal val ShopOrange = Color(0xFFF58220)
private val ConfirmGreen = Color(0xFF198038)
private val TextGray = Color(0xFF626262)
private val TagRed = Color(0xFFDB1A1A)
private val SubscriptionBlue = Color(0xFF01579B)
private val BadgeOrange = Color(0xFFEC720B)
private val Ink = Color(0xFF0B1F3A)
private val Yellow = Color(0xFFFFE857)
private val ButtonGray = Color(0xFFF3F5F9)
private val ShowAllFill = Color(0xFF0E4672)
private val ShowAllStroke = Color(0xFFF6EFE4)
private val DividerGray = Color(0xFFD5D5D5)

// Fully desaturating colour filter.
private val GrayscaleFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(0f) }
)

// Scrollable page holding the cache pill, the subscription block and the prize list.
@Composable
fun TappPrizePage(
    state: TappPrizePanelState,
    callbacks: TappPrizeCallbacks,
    images: PrizeImages,
    modifier: Modifier = Modifier,
    // Passed on to the prize list.
    animate: Boolean = true
) {
    // This is read once per composition and passed to every section, so all sections agree on the
    // density class.
    val tvdpiOrLower = isTvdpiOrLower()
    // The whole page scrolls as one column. On TVDPI-or-lower screens the column is
    // at least as tall as the available height.
    BoxWithConstraints(modifier.fillMaxWidth().fillMaxHeight()) {
        // This captures the parent's height bound before entering the scrolling Column, whose own
        // vertical constraint is unbounded.
        val pageMinHeight = maxHeight
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(state.scrollState)
                .then(
                    if (tvdpiOrLower) {
                        // Because it follows verticalScroll, this sets the minimum height of the
                        // scrolled content, so short content still fills the screen.
                        Modifier.heightIn(min = pageMinHeight)
                    } else {
                        Modifier
                    },
                )
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        CachePill(state, callbacks, tvdpiOrLower)
        if (state.subscriptionsVisible) {
            SubscriptionBlock(state, callbacks, images, tvdpiOrLower)
        }
        PrizeList(state, callbacks, images, tvdpiOrLower, animate)
    }
    }
}

// Picture for `url`: the cached bitmap right away if there is one, otherwise loaded
// in the background.
@Composable
private fun rememberPicture(url: String?, images: PrizeImages): ImageBitmap? {
    // Keyed on url, so a new url restarts the producer and starts from that url's cached entry; a
    // null url yields null.
    val state = produceState<ImageBitmap?>(
        initialValue = if (url != null) images.cached(url) else null,
        key1 = url,
    ) {
        // This loads only on a cache miss, so a cached hit never triggers a second fetch, and a
        // changed url cancels a load still in flight.
        if (url != null && value == null) value = images.load(url)
    }
    return state.value
}

// Body text style for a subscription card.
private val SubscriptionBody = TextStyle(
    color = Color.White,
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = nunito,
)

// Bold text style for a subscription card.
private val SubscriptionBold = TextStyle(
    color = Color.White,
    fontWeight = FontWeight.ExtraBold,
    fontFamily = nunito,
)
