/*
 * Lists the dialog's entry modes. fromArgument maps "wallet" and "giftcard", and turns anything
 * else, null included, into PHONE.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class NumberEntryType {
    PHONE,
    WALLET,
    GIFTCARD;

    companion object {
        fun fromArgument(type: String?): NumberEntryType = when (type) {
            "wallet" -> WALLET
            "giftcard" -> GIFTCARD
            else -> PHONE
        }
    }
}
