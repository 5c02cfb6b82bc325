package com.lorrerio.attivitapp_tablet.ui

/**
 * Callbacks the prize panel reports back to its host.
 */
internal interface TappPrizeCallbacks {
    /** The cache icon was tapped. */
    fun onCacheIconClick()
    /** A prize card was tapped. */
    fun onCardClick(card: PrizeCardUi)
    /** A prize was confirmed. */
    fun onConfirm(card: PrizeCardUi)
    /** All-subscriptions button was tapped. */
    fun onShowAllSubscriptions()
    /** A subscription was tapped. */
    fun onSubscriptionClick(subscription: SubscriptionUi.Offer)
}
