package com.lorrerio.attivitapp_tablet.ui.dialogs

/**
 * A country with its dialing code.
 *
 * @property emoji The flag emoji of the country
 * @property name The country name
 * @property region The region code of the country
 * @property dialCode The international dialing code
 */
data class CountryCode(
    val emoji: String,
    val name: String,
    val region: String,
    val dialCode: Int,
)
