package com.lorrerio.attivitapp_tablet.ui.dialogs

/**
 * 4-field countdown rendered inside the promo dialog. Each field
 * defaults to "23".
 */
data class PromoCountdown(
    val days: String = "23",
    val hours: String = "23",
    val minutes: String = "23",
    val seconds: String = "23",
)
