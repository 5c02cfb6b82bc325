/*
 * An expiry is either Today or InDays, which carries a day count.
 */
package com.lorrerio.attivitapp_tablet.ui

sealed interface PromoExpiry {
    data object Today : PromoExpiry
    data class InDays(val days: Long) : PromoExpiry
}
