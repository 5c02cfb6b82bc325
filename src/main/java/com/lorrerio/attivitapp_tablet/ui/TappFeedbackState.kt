/*
 * Holds one FeedbackCardState per feedback card, each built with its icon drawable. The card
 * method maps a FeedbackCard value to that state, so callers can address cards by enum.
 */
package com.lorrerio.attivitapp_tablet.ui

import com.lorrerio.attivitapp_tablet.R

/**
 * Feedback cards shown after a checkin, one [FeedbackCardState] for each [FeedbackCard].
 */
class TappFeedbackState {

    val subscription     = FeedbackCardState(R.drawable.ok)
    val coins            = FeedbackCardState(R.drawable.snackbar_singlecoin)
    val bonus            = FeedbackCardState(R.drawable.snackbar_bonus)
    val firstCoins       = FeedbackCardState(R.drawable.snackbar_singlecoin)
    val birthday         = FeedbackCardState(R.drawable.snackbar_birthday)
    val wallet           = FeedbackCardState(R.drawable.symb_icon_eur)
    val giftcard         = FeedbackCardState(R.drawable.giftcard)

    /**
     * The when is exhaustive over FeedbackCard, so a new enum value fails to compile until it is
     * mapped here. COINS and FIRST_COINS share an icon but are separate states.
     */
    fun card(card: FeedbackCard): FeedbackCardState = when (card) {
        FeedbackCard.SUBSCRIPTION -> subscription
        FeedbackCard.COINS -> coins
        FeedbackCard.BONUS -> bonus
        FeedbackCard.FIRST_COINS -> firstCoins
        FeedbackCard.BIRTHDAY -> birthday
        FeedbackCard.WALLET -> wallet
        FeedbackCard.GIFTCARD -> giftcard
    }
}
