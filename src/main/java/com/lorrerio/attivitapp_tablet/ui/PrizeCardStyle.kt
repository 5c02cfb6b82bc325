package com.lorrerio.attivitapp_tablet.ui

/**
 * Stile della card premio: percentuale di riempimento, card colorata o no,
 * monete bianche o no.
 */
internal data class PrizeCardStyle(
    val fillPercent: Int,
    val colored: Boolean,
    val coinsWhite: Boolean,
)
