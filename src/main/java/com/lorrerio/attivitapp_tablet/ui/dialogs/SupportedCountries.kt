/*
 * The countries offered by the phone-prefix pickers, in the order the pickers list them. The
 * first entry (Italy, the shops' home country) is the fallback when a region is not listed.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

val supportedCountries: List<CountryCode> = listOf(
    CountryCode("🇮🇹", "Italia", "IT", 39),
    CountryCode("🇸🇲", "San Marino", "SM", 378),
    CountryCode("🇻🇦", "Città del Vaticano", "VA", 39),
    CountryCode("🇨🇭", "Svizzera", "CH", 41),
    CountryCode("🇫🇷", "Francia", "FR", 33),
    CountryCode("🇩🇪", "Germania", "DE", 49),
    CountryCode("🇦🇹", "Austria", "AT", 43),
    CountryCode("🇸🇮", "Slovenia", "SI", 386),
    CountryCode("🇪🇸", "Spagna", "ES", 34),
    CountryCode("🇵🇹", "Portogallo", "PT", 351),
    CountryCode("🇬🇧", "Regno Unito", "GB", 44),
    CountryCode("🇧🇪", "Belgio", "BE", 32),
    CountryCode("🇳🇱", "Paesi Bassi", "NL", 31),
    CountryCode("🇷🇴", "Romania", "RO", 40),
    CountryCode("🇦🇱", "Albania", "AL", 355),
    CountryCode("🇺🇸", "Stati Uniti", "US", 1),
)
