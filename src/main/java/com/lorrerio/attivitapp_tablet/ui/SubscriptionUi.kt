/*
 * Models list rows as a closed set of two data classes, so a when over a row can cover both kinds
 * without an else.
 */
package com.lorrerio.attivitapp_tablet.ui

/**
 * A row of the subscriptions list: an option you can subscribe to ([Offer]) or
 * a subscription that is already running ([Taken]).
 */
sealed interface SubscriptionUi {
    val key: String

    /**
     * imageUrl, priceWithoutDiscount and discount are nullable, so an offer may have none of them.
     */
    data class Offer(
        override val key: String,
        val name: String,
        val imageUrl: String?,
        val price: String,
        val priceWithoutDiscount: String?,
        val badge: String,
        val discount: String?,
    ) : SubscriptionUi

    data class Taken(
        override val key: String,
        val title: String,
        val imageUrl: String?,
        val remaining: Int,
        val used: List<Boolean>,
    ) : SubscriptionUi
}
