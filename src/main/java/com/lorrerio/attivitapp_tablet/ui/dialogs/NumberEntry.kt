/*
 * Lists the countries offered by the phone country picker, in display order; the picked index maps
 * back into this list.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

val SupportedCountries = listOf(
    CountryCode("🇮🇹", "Italia", "IT", 39),
    CountryCode("🇦🇹", "Austria", "AT", 43),
    CountryCode("🇨🇭", "Svizzera", "CH", 41),
    CountryCode("🇸🇮", "Slovenia", "SI", 386),
    CountryCode("🇫🇷", "Francia", "FR", 33),
    CountryCode("🇪🇸", "Spagna", "ES", 34),
    CountryCode("🇩🇪", "Germania", "DE", 49)
)
