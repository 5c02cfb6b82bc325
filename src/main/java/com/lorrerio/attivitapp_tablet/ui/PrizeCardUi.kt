package com.lorrerio.attivitapp_tablet.ui

/**
 * Modello UI di una carta premio.
 */
data class PrizeCardUi(
    val key: String,
    val kind: PrizeKind,
    val title: String,
    val subtitle: String? = null,
    /** Costo in monete. */
    val coins: Int = 0,
    /** URL dell'immagine del premio, se presente. */
    val imageUrl: String? = null,
    val percent: Int = 100,
    val expiry: PromoExpiry? = null,
    val tappable: Boolean = true,
)
