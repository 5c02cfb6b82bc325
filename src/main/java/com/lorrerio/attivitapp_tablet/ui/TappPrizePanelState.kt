/*
 * Compose-observable state for the prize panel: cards, open, pending and hidden card keys, shake
 * trigger, fill animation, coin image, subscription flags and cache-label flags. Writes to these
 * properties recompose the code that reads them. The card layout must record each card's top in
 * cardTops before scrollToCard can move to it, and both share the single scrollState.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.lorrerio.attivitapp_tablet.R

/**
 * Observable, view-only state of the prize panel.
 */
internal class TappPrizePanelState {
    var cards by mutableStateOf<List<PrizeCardUi>>(emptyList())
    /**
     * Index produced by firstNotGettable over the cards' percents; it is 0 until it is set.
     */
    var firstNotGettable by mutableIntStateOf(0)
    /** Key of the open card, or null. */
    var openKey by mutableStateOf<String?>(null)
    /** Key of a card whose confirm is pending, or null. */
    var sendingKey by mutableStateOf<String?>(null)
    /** Keys of hidden cards. */
    var hiddenKeys by mutableStateOf<Set<String>>(emptySet())
    var shakeKey by mutableStateOf<String?>(null)
    var shakeCount by mutableIntStateOf(0)
    var animateFill by mutableStateOf(false)
    var fill by mutableStateOf(PrizeFill(ShopOrange))
    /** Decoded panel coin, or null until it loads. */
    var coinImage by mutableStateOf<ImageBitmap?>(null)

    var subscriptions by mutableStateOf<List<SubscriptionUi>>(emptyList())
    var subscriptionsVisible by mutableStateOf(false)
    var showAllSubscriptions by mutableStateOf(false)
    var subscriptionsExpanded by mutableStateOf(false)

    /** State of the "cache" label. */
    var cacheVisible by mutableStateOf(false)
    var cacheFade by mutableStateOf(false)
    var cacheTextVisible by mutableStateOf(false)
    /**
     * Holds a string resource id, not text, and starts at the user-cache string.
     */
    var cacheText by mutableIntStateOf(R.string.tapp_user_cache)

    /**
     * Created once with this object, so the scroll position lasts as long as this state and is not
     * reset with a composition.
     */
    val scrollState = ScrollState(0)

    /** Top offset of each card by index, used by [scrollToCard]. */
    internal val cardTops = HashMap<Int, Float>()

    /** Scrolls the grid to a card's recorded [cardTops] position over 3 seconds; does nothing if it is unknown. */
    suspend fun scrollToCard(index: Int) {
        // An unrecorded index returns before any scroll, and the recorded top is truncated to
        // whole pixels for animateScrollTo.
        val top = cardTops[index] ?: return
        scrollState.animateScrollTo(top.toInt(), tween(3000, easing = FastOutSlowInEasing))
    }
}
