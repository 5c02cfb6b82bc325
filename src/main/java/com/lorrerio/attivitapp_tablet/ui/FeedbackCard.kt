package com.lorrerio.attivitapp_tablet.ui

/** Kind of feedback card to render. */
enum class FeedbackCard { SUBSCRIPTION, COINS, FIRST_COINS, BIRTHDAY, WALLET, BONUS, GIFTCARD }
