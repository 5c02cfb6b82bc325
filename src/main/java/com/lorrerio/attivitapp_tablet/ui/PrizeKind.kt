package com.lorrerio.attivitapp_tablet.ui

/**
 * Tipo di premio nella carta spendibile.
 */
enum class PrizeKind { PRIZE, CAMPAIGN, REWARD }
